/*
 * Receives the outcome of the third-party login switch check started by
 * LoginManager.showQuickLoginBanner and chooses between quick login and web login. It carries the
 * manager, flow, activity, progress dialog, oauth settings and web-login helper, so
 * DialogResultListener and OpenWebClickListener can reach them later through its fields.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class BannerLoginCallback implements AlListener<Void> {
    final QuickLoginFlow quickLoginFlow;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final AccountWebLogin webLogin;
    final LoginManager loginManager;

    BannerLoginCallback(LoginManager loginManager, QuickLoginFlow quickLoginFlow, Activity activity,
                        Dialog dialog, OauthModel model, AccountWebLogin webLogin) {
        this.loginManager = loginManager;
        this.quickLoginFlow = quickLoginFlow;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.webLogin = webLogin;
    }

    final View.OnClickListener createOpenWebListener(final String url) {
        return new OpenWebClickListener(this, url);
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // On failure the progress dialog is handed on to tryWebLogin, which dismisses it once URL
        // validation ends.
        if (result.success()) {
            // 显示快启界面，交由 Operate 业务控制显示
            quickLoginFlow.requestOneKeyPhone(
                    new DialogResultListener(this),
                    loginManager.titleResId
            );
        } else {
            loginManager.tryWebLogin(activity, dialog, model.webMainUrl, model.webBackupUrl,
                    webLogin);
        }
    }
}
