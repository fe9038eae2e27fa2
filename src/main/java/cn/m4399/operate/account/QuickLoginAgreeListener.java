/*
 * Continues the quick-login path after the agreement dialog. Agreeing calls
 * LoginManager.switchAccount with the notice listener's activity, type and listener, so quick
 * login ends in an account switch rather than a login. Code 5 force-quits through the provider's
 * current activity, and other results pass CODE_FAILED with the message to the caller.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;

class QuickLoginAgreeListener implements AlListener<Void> {
    final QuickLoginNoticeListener noticeListener;

    QuickLoginAgreeListener(QuickLoginNoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().switchAccount(noticeListener.activity,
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
