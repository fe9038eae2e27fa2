/*
 * Handles the one-key phone request. On success it starts quick login with two buttons, each
 * opening a web login page; otherwise it ends the login with code 26.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OneKeyLoginManager;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class DialogResultListener implements AlListener<OneKeyLoginManager.OneKeyLoginConfig> {
    final BannerLoginCallback callback;

    DialogResultListener(BannerLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished(AlResult<OneKeyLoginManager.OneKeyLoginConfig> result) {
        if (result.success()) {
            final OneKeyLoginManager.OneKeyLoginConfig quickLoginConfig = result.data();
            callback.quickLoginFlow.startQuickLogin(callback.activity,
                    callback.createOpenWebListener(quickLoginConfig.urlLeft),
                    callback.createOpenWebListener(quickLoginConfig.urlRight));
        } else {
            // The data is null here, so onOauthResult reports a failure and notifyLoginResult
            // passes code 26 through unchanged.
            callback.loginManager.onOauthResult(new AlResult<OauthModel>(26,
                    false, result.message()));
        }

        // Runs after both branches, so the progress dialog is closed whichever way the request
        // ended.
        callback.loginManager.dismissDialog(callback.activity, callback.dialog);
    }
}
