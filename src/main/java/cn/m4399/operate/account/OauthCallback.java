/*
 * Handles the oauth result for a saved user. A missing or invalid user clears the current session
 * and reports failure; otherwise the protocol agreement is checked and ValidationListener
 * continues.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class OauthCallback implements AlListener<OauthModel> {
    final Activity activity;
    final LoginManager loginManager;

    OauthCallback(LoginManager loginManager, Activity activity) {
        this.loginManager = loginManager;
        this.activity = activity;
    }

    @Override
    public void onFinished(AlResult<OauthModel> result) {
        final OauthModel oauthModel = result.data();
        if (null == oauthModel || !oauthModel.userModel.isValid()) {
            // Logout
            LogoutHelper.clearUser(SdkProvider.getInstance().getUser(), true);
            // The oauth result's code is reported with an empty UserModel in place of the missing
            // or invalid user.
            loginManager.notifyLoginResult(new AlResult<UserModel>(result, new UserModel()));

            return;
        }

        // Protocol agreement in the first place.
        ProtocolManager.checkAgreement(activity, new ValidationListener(this, oauthModel));
    }
}
