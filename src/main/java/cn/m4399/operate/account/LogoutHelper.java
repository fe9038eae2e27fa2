/*
 * Logout helpers. clearUser ends the server session and local web cache for a given user, and
 * logout applies it to the current user. logoutAndNotify does a full logout that also resets
 * initialisation, stops anti-cheat and shows the intercept dialog.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

class LogoutHelper {
    private static final String OAUTH_OUT_URL = "https://api.operate.example/openapiv2/oauth-out.html";

    /**
     * The server request is sent only for a valid user, but the web cache and the cloud extra
     * preference are reset in every case. notifyLogout decides whether AccountApi.logout runs.
     */
    static void clearUser(UserModel user, boolean notifyLogout) {
        // Validate user first
        if (user.isValid()) {
            // Notify the server
            notifyOauthOut(user);
        }

        // Notify webnav clear browser cache.
        if (null != SdkProvider.getInstance().webCache()) {
            SdkProvider.getInstance().webCache().clear();
        }

        // Notify the session center.
        if (notifyLogout) {
            AccountApi.logout();
        }

        SdkPreference.set("key_cloud_ext", "");
    }

    static void logout() {
        // Clears the current user and notifies the session center, then reports a non-initiative
        // logout.
        clearUser(SdkProvider.getInstance().getUser(), true);

        final OperateCenter.OnInitGlobalListener loginListener = OperateCenter
                .getInstance().getOnInitGlobalListener();
        // Like logoutAndNotify, this checks the global listener for null.
        if (loginListener != null) {
            loginListener.onUserAccountLogout(false);
        }
    }

    /**
     * Logs out the current user and notifies the global listener.
     *
     * @param initiative Whether logout operation is initiative, or not.
     */
    static void logoutAndNotify(boolean initiative) {
        // Unlike clearUser, this clears the web cache only for a valid user, and the request uses
        // the uid params rather than the raw params for the user's uid.
        final UserModel userModel = SdkProvider.getInstance().getUser();
        // Notify the server
        if (userModel.isValid()) {
            // Notify webnav clear browser cache.
            if (null != SdkProvider.getInstance().webCache()) {
                SdkProvider.getInstance().webCache().clear();
            }

            final ChainedMap params = SdkProvider.getInstance().getUidParams();
            params.put("state", userModel.state);
            Request.post()
                    .api(OAUTH_OUT_URL)
                    .body(params)
                    .commit();
        }

        // These steps run even without a valid user, so a registered global listener hears of the
        // logout either way.
        AccountApi.logout();
        OperateInitializer.finishInitialize(false, new User());
        SdkProvider.getInstance().getAntiCheat().destroy();
        final OperateCenter.OnInitGlobalListener loginListener = OperateCenter
                .getInstance().getOnInitGlobalListener();
        if (loginListener != null) {
            loginListener.onUserAccountLogout(initiative);
        }

        LoginInterceptHelper.showInterceptDialog(SdkProvider.getInstance().getActivity());
    }

    /**
     * commit is called without a callback, so the outcome of this request is not observed by the
     * logout flow.
     */
    private static void notifyOauthOut(UserModel user) {
        final ChainedMap params = SdkProvider.getInstance().getRawParams(user.uid);
        params.put("state", user.state);

        Request.post()
                .api(OAUTH_OUT_URL)
                .body(params)
                .commit();
    }
}
