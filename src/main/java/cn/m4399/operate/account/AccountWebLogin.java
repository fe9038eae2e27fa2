/*
 * Builds and sends the requests that fetch the web OAuth login model, and works out which of a
 * main and a backup login URL answers. Both OAuth requests start from the provider's uid params
 * and add state and flags. requestOauth reads its flags from preferences; the username variant
 * reports server-side failures before it hands the result on. URL validation chains through
 * ValidateCallback and BackupValidateCallback, and these call checkUrlReachable a second time for
 * the backup URL when the main one fails.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

class AccountWebLogin {
    private static final String LOGIN_URL = "https://m.4399api.com/openapiv2/oauth.html";

    void requestOauth(UserModel user, AlListener<OauthModel> listener) {
        Map<String, String> params = SdkProvider.getInstance().getUidParams();
        params.put("state", user.state);
        // The source falls back to a fixed default when no login type is saved. The quick-login
        // flow saves "quick" after a successful one-key launch.
        params.put("source", SdkPreference.get("key_login_type", "4399"));

        String cloudCcExt = SdkPreference.get("key_cloud_ext", "");
        if (!TextUtils.isEmpty(cloudCcExt)) {
            params.put("cloud_ext", cloudCcExt);
        }

        // The bind-phone flag is one-shot. It adds refresh=1 to this request only and is cleared
        // before the request is even sent, so later requests omit it even if this one fails.
        if (SdkPreference.get("key_open_bind_phone", false)) {
            params.put("refresh", "1");
            SdkPreference.set("key_open_bind_phone", false);
        }

        Request.post()
                .api(LOGIN_URL)
                .loggable(logger)
                .body(params)
                .execute(OauthModel.class, listener);
    }

    void requestOauthWithUsernames(boolean stated, final AlListener<OauthModel> listener) {
        SdkProvider provider = SdkProvider.getInstance();
        final Map<String, String> params = provider.getUidParams();
        // The usernames come from the saved account history. State is added only when the caller
        // asks for it.
        params.put("usernames", AccountHistory.loadAccounts());
        if (stated) {
            params.put("state", provider.getUser().state);
        }
        params.put("top_bar", "1");
        Request.post()
                .api(LOGIN_URL)
                .body(params)
                .loggable(AccountWebLogin.this.logger)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        // Network errors are not reported, only failures where the server
                        // answered. The listener gets every result either way.
                        if (!result.success() && !result.isNetworkError()) {
                            // 服务器返回错误，上报
                            new ErrorReporter()
                                    .setAction("login.web.request_url")
                                    .setStatusCode(result.code())
                                    .setErrorResponse(result.message())
                                    .setParams(params)
                                    .report();
                        }
                        try {
                            listener.onFinished(result);
                        } catch (Throwable ignored) {
                            // Catch any error thrown by the listener to avoid a crash.
                        }
                    }
                });
    }

    /**
     * The listener receives the main URL if it answers, else the backup URL if that answers, else
     * a failure with code 23.
     */
    void validateMain(String main, String backup, final AlListener<String> listener) {
        checkUrlReachable("login.web.validate_main", main, new ValidateCallback(this, listener, main, backup));
    }

    private final JULLogger logger = AccountApi.LOG;

    /**
     * Sends a HEAD request and reduces its outcome to AlResult.OK or AlResult.BAD. Before BAD is
     * delivered, the failure is reported under the given action name and URL.
     */
    void checkUrlReachable(final String action, final String url, final AlListener<Void> listener) {
        // Up to KitKat the url is taken as reachable without a HEAD request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            listener.onFinished(AlResult.OK);
            return;
        }

        Request.head()
                .api(url)
                .loggable(logger)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            listener.onFinished(AlResult.OK);
                        } else {
                            new ErrorReporter()
                                    .setAction(action)
                                    .setUrl(url)
                                    .setStatusCode(result.code())
                                    .setErrorResponse(result.message())
                                    .report();
                            listener.onFinished(AlResult.BAD);
                        }
                    }
                });
    }
}
