/*
 * Notice step for AccountApi.loginQuick. A returned notice is shown in an agreement dialog handled
 * by QuickLoginAgreeListener, and a failure that still carries code 200 goes straight to
 * LoginManager.switchAccount. Any other failure reports CODE_FAILED with its message. The three
 * fields are kept for the agree listener to read.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class QuickLoginNoticeListener implements AlListener<NoticeModel> {
    final Activity activity;
    final int type;
    final AlListener<UserModel> listener;

    QuickLoginNoticeListener(Activity activity, int type, AlListener<UserModel> listener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<NoticeModel> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(), new QuickLoginAgreeListener(this)).show();
        } else if (result.code() == 200) {
            LoginManager.getInstance().switchAccount(activity, type, listener);
        } else {
            listener.onFinished(new AlResult<UserModel>(
                    AccountApi.CODE_FAILED,
                    false,
                    result.message())
            );
        }
    }
}
