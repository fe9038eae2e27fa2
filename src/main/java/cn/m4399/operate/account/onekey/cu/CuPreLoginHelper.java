/*
 * Keeps the latest Unicom pre-login status and refreshes it through the carrier SDK's cuGetToken.
 * startPreLogin first records appKey, service and the new-user flag, while requestPreLogin reuses
 * a valid status instead of fetching. When the flag is on and the token is valid, checkPhone asks
 * the server whether the number is new before the listener fires. Listeners get only the status's
 * toString, so callers read codes and numbers from preLoginStatus itself. resetStatus makes the
 * status invalid after one login.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.UrlConfig;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.OnekeyReport;
import cn.m4399.operate.ErrorReport;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;

class CuPreLoginHelper {
    /**
     * Only used in reports here, and null if startPreLogin has never run.
     */
    private String appKey;
    /**
     * Goes into the check request and its signature; null if startPreLogin has never run.
     */
    private String service;
    /**
     * Null before the first fetch. It is replaced by each SDK reply, by a failed check, or by
     * resetStatus.
     */
    private CuPreLoginStatus preLoginStatus;
    /**
     * Stays false when only requestPreLogin is used, so the login path without init never runs
     * checkPhone.
     */
    private boolean newUserCheck;

    private boolean isPreLoginValid() {
        // Valid means result code 0 and exp still ahead of the current time.
        return preLoginStatus != null && preLoginStatus.isValid();
    }

    private void runPreLogin(final ResultListener listener) {
        final String netType = MNC.value();
        final OnekeyReport report = new OnekeyReport().setAction("pre_login")
                .setThirdPartyInfo("unicom", "6.1.3", netType, appKey).start();

        final UniAccountHelper accountHelper = UniAccountHelper.getInstance();
        accountHelper.clearCache();
        accountHelper.cuGetToken(CuLoginManager.TIMEOUT, new ResultListener() {
            @Override
            public void onResult(String resp) {
                preLoginStatus = CuPreLoginStatus.parse(resp);
                // An invalid reply is still passed to the listener after the error report, so
                // callers see its failure code.
                if (preLoginStatus.isValid()) {
                    report.report();
                    if (newUserCheck) {
                        // checkPhone calls the listener itself once the server answers, so this
                        // path must return here to avoid a second call.
                        checkPhone(netType, listener);
                        return;
                    }
                    listener.onResult(preLoginStatus.toString());
                } else {
                    new ErrorReport().setAction("pre_login").put("p3rdErr", (Object) preLoginStatus.toJson())
                            .setThirdPartyInfo("unicom", "6.1.3", netType, appKey).report();
                    listener.onResult(preLoginStatus.toString());
                }
            }
        });
    }

    /**
     * 判定新旧用户，并执行相应动作：
     * 1. 门禁配置了不允许新用户，调用判定，拦截新用户
     * 2. 门禁配置了允许新用户，不调用，直接进入 4399 SDK 流程
     *
     * @param netType  运营商类型
     * @param listener 判定完成后的回调
     */
    private void checkPhone(final String netType, final ResultListener listener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("action", "check");
        // The SDK's accessCode is sent as accessToken with an empty username, the same sign recipe
        // as CuLoginManager.addSignParams.
        String accessToken = preLoginStatus.accessCode;
        params.put("accessToken", accessToken);
        String sdkAppId = OneKeyLoginManager.getInstance().getSdkAppId();
        params.put("clientId", sdkAppId);
        String pkgName = App.packageName();
        params.put("packageName", pkgName);
        params.put("service", service);
        params.put("username", "");
        params.put("sign", UrlConfig.md5Sign(accessToken, sdkAppId, pkgName, service, ""));

        final OnekeyReport report = new OnekeyReport()
                .setThirdPartyInfo("unicom", "6.1.3", netType, appKey)
                .setAction("check_phone").start();
        Request.post().api(ClientConfig.cuApi()).body(params).execute(CuCheckResponse.class,
                new AlListener<CuCheckResponse>() {
                    @Override
                    public void onFinished(AlResult<CuCheckResponse> result) {
                        if (result.success()) {
                            report.report();
                            CuCheckResponse resp = result.data();
                            // Success changes only newPhoneNo and keeps the token, masked number
                            // and expiry.
                            preLoginStatus.newPhoneNo = resp.newUser;
                        } else {
                            new ErrorReport().putResult(result).setAction("check_phone")
                                    .setThirdPartyInfo("unicom", "6.1.3", netType, appKey).report();
                            // A failed check replaces the whole status with the request's code and
                            // message. exp is then 0, so it is never valid and is fetched again
                            // next time.
                            preLoginStatus = new CuPreLoginStatus(result);
                        }
                        listener.onResult(preLoginStatus.toString());
                    }
                });
    }

    void startPreLogin(String appKey, String service, final boolean newUserCheck,
                       final ResultCallback3 callback) {
        this.appKey = appKey;
        this.service = service;
        this.newUserCheck = newUserCheck;

        runPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== 1.2 Pre-Login CU SDK: %s", isPreLoginValid());
                AlLog.v("****** 1.2 Pre-Login CU SDK: %s", response);
                // Rejects with code 6 only when the check ran and marked the number new. Otherwise
                // the status's own code is passed on, which is 0 for a good reply.
                if (newUserCheck && preLoginStatus.newPhoneNo) {
                    callback.onResult(6L,
                            Res.getString(Res.string("m4399_login_error_new_user_disabled")));
                    return;
                }
                callback.onResult(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    void requestPreLogin(final AlListener<CuPreLoginStatus> listener) {
        // 当前预登陆结果可用,不重新申请
        if (isPreLoginValid()) {
            AlLog.d("====== 2.1.0 CU SDK use current preLogin state");
            // The cached path reports AlResult.OK without touching the SDK or the server.
            listener.onFinished(new AlResult<CuPreLoginStatus>(AlResult.OK));
            return;
        }

        // 获取 PreLogin 结果
        runPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== 2.1.1 CU SDK preLogin: %s", isPreLoginValid());
                AlLog.v("****** 2.1.1 CU SDK preLogin: %s", response);
                // The success flag is isValid, not just the code, so a code-0 status that has
                // expired is reported as a failure.
                listener.onFinished(new AlResult<>(preLoginStatus.resultCode,
                        preLoginStatus.isValid(), preLoginStatus.resultMsg));
            }
        });
    }

    void resetStatus() {
        // Replaces rather than nulls the status, so getFakeMobile and getAccessCode return this
        // object's null fields instead of the empty string.
        preLoginStatus = new CuPreLoginStatus();
    }

    String getFakeMobile() {
        return preLoginStatus != null ? preLoginStatus.fakeMobile : "";
    }

    String getAccessCode() {
        return preLoginStatus != null ? preLoginStatus.accessCode : "";
    }

    PreLoginStatus3 getLoginResult() {
        // Before any fetch a fixed status with code 80104 is returned.
        if (preLoginStatus != null) {
            return preLoginStatus.toLoginResult();
        }
        return new PreLoginStatus3(80104L, 3, 3, "");
    }
}
