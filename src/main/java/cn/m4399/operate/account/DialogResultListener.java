package cn.m4399.operate.account;

import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Handles the one-key phone request. On success it starts quick login, whose two links open web
 * login. On failure it reports code 26 as a failed oauth result.
 */
class DialogResultListener implements AlListener<OneKeyLogin.Config> {
    final BannerLoginCallback callback;

    DialogResultListener(BannerLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished(AlResult<OneKeyLogin.Config> result) {
        if (result.success()) {
            final OneKeyLogin.Config quickLoginConfig = result.data();
            callback.quickLoginFlow.startQuickLogin(callback.activity,
                    callback.createOpenWebListener(quickLoginConfig.urlLeft),
                    callback.createOpenWebListener(quickLoginConfig.urlRight));
        } else {
            callback.loginManager.onOauthResult(new AlResult<OauthModel>(26,
                    false, result.message()));
        }

        // The progress dialog is dismissed on both paths.
        callback.loginManager.dismissDialog(callback.activity, callback.dialog);
    }
}
