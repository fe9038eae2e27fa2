/*
 * Wraps CtAuth pre-login and keeps the latest parsed status in preLoginResult. preLogin stores the
 * client credentials and reports the fresh code. loginByPreLogin reuses a valid status or requests
 * a new one. resetPreLogin discards the status and requests again in the background. Every request
 * goes through requestPreLogin, which sends a success or error report tagged with clientId, so
 * preLogin should run before the others.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class CtPreLoginHelper {
    private final CtSetting ctSetting;
    private PreLoginStatus preLoginResult;
    private String clientId;
    private String clientSecret;

    CtPreLoginHelper() {
        preLoginResult = new PreLoginStatus();
        ctSetting = new CtSetting(5000, 5000, 10000);
    }

    private boolean isPreLoginValid() {
        return preLoginResult.isAvailable();
    }

    void preLogin(String clientId, String clientSecret, final ResultCallback3 callback) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String originResp) {
                AlLog.d("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                AlLog.v("****** 1.2 Pre-Login Ct SDK: %s", originResp);

                // Runs after requestPreLogin has replaced preLoginResult, so the reported code is
                // the fresh one.
                callback.onResult(preLoginResult.code, preLoginResult.errorMessage());
            }
        });
    }

    void loginByPreLogin(final AlListener<PreLoginStatus> listener) {
        if (isPreLoginValid()) {
            AlLog.d("====== 2.1.0 Ct SDK use current preLogin state");
            // A still-valid cached status answers at once with OK, without a new SDK request.
            listener.onFinished(new AlResult<>(AlResult.OK));
            return;
        }

        // Pre-login again when the current state is invalid
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String originResp) {
                AlLog.d("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                AlLog.v("****** 2.1.1 Ct SDK preLogin: %s", originResp);

                listener.onFinished(new AlResult<>(preLoginResult.code, isPreLoginValid(),
                        preLoginResult.errorMessage()));
            }
        });
    }

    void resetPreLogin() {
        // Replaced first, so isPreLoginValid is false until the new response is parsed.
        preLoginResult = new PreLoginStatus();
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String originResp) {
                AlLog.d("====== 3.4: reset Ct SDK pre-login status: %s",
                        preLoginResult.isAvailable());
                AlLog.v("====== 3.4: reset Ct SDK pre-login status: %s", preLoginResult);
            }
        });
    }

    // Request pre-login from the Ct SDK and report its result
    void requestPreLogin(final ResultListener listener) {
        final String operator = MNC.value();
        final OnekeyReport report =
                new OnekeyReport()
                        .setAction("pre_login")
                        .setThirdPartyInfo("tianyi", "4.5.9",
                                operator, clientId)
                        .start();

        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String response) {
                // Assigned before the listener runs, so every caller reads the status from this
                // response.
                preLoginResult = PreLoginStatus.parse(response);
                if (preLoginResult.isAvailable()) {
                    report.report();
                } else {
                    new ErrorReport()
                            .setAction("pre_login")
                            .put("p3rdErr", response)
                            .setThirdPartyInfo("tianyi", "4.5.9",
                                    operator, clientId)
                            .report();
                }

                listener.onResult(response);
            }
        });
    }

    public PreLoginStatus3 getLoginStatus() {
        // Reports the stored code and operator type with a fixed 2; with no status the fixed
        // values 80104, 3, 3 are used.
        if (null != preLoginResult) {
            return new PreLoginStatus3(preLoginResult.code, preLoginResult.operatorType, 2, "");
        }

        return new PreLoginStatus3(80104, 3, 3, "");
    }
}
