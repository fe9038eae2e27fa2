/*
 * Receives the agreement dialog's result on the plain login path. Agreeing continues to
 * LoginManager.login with the activity, type and listener kept in the notice listener. Code 5
 * force-quits through the provider's current activity, and any other result reports CODE_FAILED
 * with the dialog's message to the caller.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;

class LoginAgreeListener implements AlListener<Void> {
    final LoginNoticeListener noticeListener;

    LoginAgreeListener(LoginNoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().login(noticeListener.activity,
                    noticeListener.type,
                    noticeListener.listener);
        } else if (result.code() == 5) { // force quit
            App.forceQuit(SdkProvider.getInstance().getActivity());
        } else {
            noticeListener.listener.onFinished(new AlResult<UserModel>(
                    AccountApi.CODE_FAILED,
                    false,
                    result.message())
            );
        }
    }
}
