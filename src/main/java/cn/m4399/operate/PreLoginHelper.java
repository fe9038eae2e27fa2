/*
 * Runs the phone-number pre-login and caches its outcome in preLoginResult, which every other
 * method reads. requestPreLogin stores the parsed status and reports it before handing control to
 * its listener, so listeners see the fresh status. startPreLogin must run first because it sets
 * the clientConfig that each request reads. ensurePreLogin reuses a ready status, and resetToken
 * forces a new request.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import com.cmic.gen.sdk.auth.GenTokenListener;

import org.json.JSONObject;

/**
 * Handling pre-login for CM.
 */
class PreLoginHelper {
    private static final int CM_TIMEOUT = 111;
    String gameKey;
    ClientConfig clientConfig;
    CmPreLoginStatus preLoginResult;

    private void requestPreLogin(final GenTokenListener callback) {
        final String mode = MNC.value();
        // The success report is started before the request and is completed only when the status
        // comes back ready. A status that is not ready is reported separately, along with the raw
        // JSON.
        final OnekeyReport report = new OnekeyReport().setAction("pre_login").setThirdPartyInfo("cmcc", "5.9.7", mode, clientConfig.cmId()).start();
        CmccLoginProvider.getAuthnHelper().getPhoneInfo(
                clientConfig.cmId(),
                clientConfig.cmKey(),
                new GenTokenListener() {
                    @Override
                    public void onGetTokenComplete(int code, JSONObject json) {
                        preLoginResult = CmPreLoginStatus.fromJson(json);
                        if (preLoginResult.isReady()) {
                            report.report();
                        } else {
                            new ErrorReport().setAction("pre_login").put("p3rdErr", json).setThirdPartyInfo("cmcc", "5.9.7", mode, clientConfig.cmId()).report();
                        }
                        callback.onGetTokenComplete(code, json);
                    }
                },
                CM_TIMEOUT
        );
    }

    final boolean isPreLoginValid() {
        return preLoginResult != null && preLoginResult.isReady();
    }

    void startPreLogin(String gameKey, ClientConfig clientConfig,
                       ResultCallback3 callback) {
        this.gameKey = gameKey;
        this.clientConfig = clientConfig;
        requestPreLogin(new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int code, JSONObject json) {
                AlLog.d("====== 1.2 Pre-Login CmUnion SDK: %s", isPreLoginValid());
                AlLog.v("****** 1.2 Pre-Login CmUnion SDK: %s", json);
                // preLoginResult is assigned just before this listener runs, so it is non-null
                // here.
                final CmPreLoginStatus preLogin = preLoginResult;
                callback.onResult(preLogin.resultCode, preLogin.resultDesc);
            }
        });
    }

    void ensurePreLogin(final AlListener<CmPreLoginStatus> callback) {
        if (isPreLoginValid()) {
            AlLog.d("====== 2.1.0 CmUnion use current preLogin state");
            // A ready status is reused with a plain OK result and no new request.
            callback.onFinished(new AlResult<CmPreLoginStatus>(AlResult.OK));
        } else {
            requestPreLogin(new PreLoginCallback(this, callback));
        }
    }

    void resetToken() {
        // Replaces the old status before the new request, so later reads see the new object rather
        // than the previous result.
        preLoginResult = new CmPreLoginStatus();
        requestPreLogin(new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int code, JSONObject json) {
                AlLog.d("====== 5.0 CmUnion reset token: %s", isPreLoginValid());
                AlLog.v("****** 5.0 CmUnion reset token: %s", json);
            }
        });
    }

    PreLoginStatus3 toResult() {
        if (preLoginResult != null) {
            return new PreLoginStatus3(preLoginResult.resultCode, MNC.current().ordinal(), 0, "");
        }
        // Fallback values used when no pre-login has run yet.
        return new PreLoginStatus3(80104L, 3, 3, "");
    }
}
