/*
 * First step of plain login; it receives the result of the login-window notice fetch. A returned
 * notice is shown in an agreement dialog, and LoginAgreeListener later reads this object's three
 * fields to continue. A failure that still carries code 200 skips the dialog and logs in directly.
 * Any other failure reports CODE_FAILED with its message to listener.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginNoticeListener implements AlListener<NoticeModel> {
    final Activity activity;
    final int type;
    final AlListener<UserModel> listener;

    LoginNoticeListener(Activity activity,
                        int type,
                        AlListener<UserModel> listener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<NoticeModel> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(), new LoginAgreeListener(this)).show();
        } else if (result.code() == 200) {
            LoginManager.getInstance().login(activity, type, listener);
        } else {
            listener.onFinished(new AlResult<UserModel>(
                    AccountApi.CODE_FAILED,
                    false,
                    result.message())
            );
        }
    }
}
