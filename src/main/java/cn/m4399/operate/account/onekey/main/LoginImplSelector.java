/*
 * Chooses and initializes the one-key login client for the current mobile carrier, and keeps it as
 * the single client that the manager's login, negotiation and carrier queries use. selectLoginImpl
 * reads the carrier and fails at once with -10008 when the carrier is Other or yields no client.
 * Otherwise it asks the config for a service type and builds a client for it. A client is
 * initialized only when the carrier name changes. Each outcome is passed to a LoginImplCallback,
 * and some failures are also sent as select_p3rd error reports.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.OneKeyClient;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class LoginImplSelector {
    private static final String SELECT_P3RD_TAG = "select_p3rd";

    /**
     * The current client: null before the first selection, after an Other carrier, and after a
     * failed init.
     */
    private OneKeyClient loginImpl;

    /**
     * Checks only the mobile-data network, not Wi-Fi; a null NetworkInfo means there is no mobile
     * network info.
     */
    private boolean isNetworkAvailable() {
        // 判断移动数据网络是否已连接
        ConnectivityManager connectivityManager = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return networkInfo != null && networkInfo.isConnected();
    }

    private void reportSelectResult(AlResult<?> result) {
        new ErrorReport()
                .putResult(result)
                .setAction(SELECT_P3RD_TAG)
                .report();
    }

    /**
     * 初始化登录能力
     */
    void selectLoginImpl(@NonNull final ClientConfig config, @NonNull final LoginImplCallback callback) {
        // The carrier is read fresh on each call, so a carrier change between calls leads to a new
        // client below.
        MNC nextMNC = MNC.current();
        AlLog.v("****** x.0 Init LoginImpl, %s ----> %s",
                loginImpl == null ? MNC.Other : loginImpl.getCarrierName(), nextMNC.name());

        if (nextMNC == MNC.Other) {
            // 运营商为其他，则登录失败
            loginImpl = null;
            String msg = Res.getString(Res.string("m4399_login_error_over_limit"));
            callback.onLoginImplResult(-10008L, msg, null);

            // 移动数据网络已连接且有运营商信息时上报
            if (isNetworkAvailable() && !TextUtils.isEmpty(MNC.value())) {
                reportSelectResult(new AlResult<>(-10008, false, msg));
            }
            return;
        }

        // 是否为新号码
        final boolean newPhoneNo = OneKeyLoginManager.getInstance().getCarrierInfo().isNewPhoneNo();

        final String serviceType =
                config.getServiceType(newPhoneNo, nextMNC.name().toLowerCase());

        AlLog.v(
                "****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                newPhoneNo,
                nextMNC.name(),
                serviceType
        );

        // MajorTypes falls back to "unknown" for a carrier name it does not hold.
        final OneKeyClient nextImpl = nextMNC.loginImpl(serviceType,
                MNC.MajorTypes.opt(nextMNC.name().toLowerCase(), "unknown"));
        if (nextImpl == null) {
            // 现在的运营商都不可用
            String msg = Res.getString(Res.string("m4399_login_error_over_limit"));
            callback.onLoginImplResult(-10008L, msg, null);
            // Unlike the Other case, this failure is reported whatever the network state, and
            // loginImpl keeps its previous value.
            reportSelectResult(new AlResult<>(-10008, false, msg));
            return;
        }

        // A new client is initialized only when the carrier changes; the same carrier reuses the
        // old one without calling init again.
        if (loginImpl == null
                || !loginImpl.getCarrierName().equals(nextImpl.getCarrierName())
        ) {
            // loginImpl is replaced before init finishes; a failed init clears it again so a
            // later call initializes a client anew.
            loginImpl = nextImpl;
            loginImpl.init(config, new ResultCallback3() {
                @Override
                public void onResult(long code, String message) {

                    AlLog.v("****** x.1 Init LoginImpl: %s, %s", code, message);
                    AlLog.d("====== x.1 Init LoginImpl: %s, %s", code, message);
                    if (code == 0L) {
                        callback.onLoginImplResult(code, message, loginImpl);
                    } else {
                        // The identity check leaves alone a newer client that a later call
                        // installed while this init was still running.
                        if (loginImpl == nextImpl) {
                            loginImpl = null;
                        }
                        callback.onLoginImplResult(code, message, null);
                    }
                }
            });
            return;
        }

        AlLog.v("****** x.1 Use current LoginImpl ");
        // Reuse path: the callback runs with code 0 before selectLoginImpl returns, while the init
        // path above answers only when init completes.
        callback.onLoginImplResult(0L, "OK", loginImpl);
    }

    interface LoginImplCallback {
        /**
         * success -- loginImpl yes, error no
         */
        void onLoginImplResult(long code, String message, OneKeyClient impl);
    }

    OneKeyClient getLoginImpl() {
        return loginImpl;
    }
}
