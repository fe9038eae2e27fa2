/*
 * Notice step for AccountApi.loginWithErrorListener. A returned notice is shown in an agreement
 * dialog whose outcome goes to LoginWithErrorAgreeListener, which reads this object's four fields.
 * A failure that still carries code 200 goes straight to switchAccountWithNotify; other failures
 * report CODE_FAILED to listener.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginWithErrorListener implements AlListener<NoticeModel> {
    final Activity activity;
    final int type;
    final AlListener<UserModel> listener;
    /**
     * Only passed on to switchAccountWithNotify; no failure branch in this class calls it.
     */
    final AlListener<Void> errorListener;

    LoginWithErrorListener(Activity activity,
                           int type,
                           AlListener<UserModel> listener,
                           AlListener<Void> errorListener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public void onFinished(AlResult<NoticeModel> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(), new LoginWithErrorAgreeListener(this)).show();
        } else if (result.code() == 200) {
            LoginManager.getInstance().switchAccountWithNotify(activity,
                    type,
                    listener,
                    errorListener);
        } else {
            listener.onFinished(new AlResult<UserModel>(
                    AccountApi.CODE_FAILED,
                    false,
                    result.message())
            );
        }
    }
}
