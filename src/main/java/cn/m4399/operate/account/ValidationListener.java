/*
 * Handles the protocol agreement result for a saved-user oauth. Acceptance continues to
 * onOauthSuccess and code 5 force-quits the app. Any other refusal ends initialisation without a
 * user, clears the oauth user with a session-center logout and shows the intercept dialog.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.User;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;

class ValidationListener implements AlListener<Void> {
    final OauthModel model;
    final OauthCallback callback;

    ValidationListener(OauthCallback callback, OauthModel model) {
        this.callback = callback;
        this.model = model;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            callback.loginManager.onOauthSuccess(model);
        } else {
            if (result.code() == 5) {
                App.forceQuit(SdkProvider.getInstance().getActivity());
                // Returns right after forceQuit, so no logout or dialog work runs on the quitting
                // activity.
                return;
            }

            OperateInitializer.finishInitialize(false, new User());
            LogoutHelper.clearUser(model.userModel, true);
            LoginInterceptHelper.showInterceptDialog(SdkProvider.getInstance().getActivity());
        }
    }
}
