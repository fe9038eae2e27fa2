/*
 * Handles the agreement dialog's result on the login-with-error path. Agreeing calls
 * switchAccountWithNotify with both the success listener and the error listener stored in
 * LoginWithErrorListener, and code 5 force-quits through the provider's current activity. Any
 * other result sends CODE_FAILED with its message to the success listener, not to the error
 * listener.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;

class LoginWithErrorAgreeListener implements AlListener<Void> {

    final LoginWithErrorListener withErrorListener;

    LoginWithErrorAgreeListener(LoginWithErrorListener withErrorListener) {
        this.withErrorListener = withErrorListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().switchAccountWithNotify(withErrorListener.activity,
                    withErrorListener.type,
                    withErrorListener.listener,
                    withErrorListener.errorListener);
        } else if (result.code() == 5) { // force quit
            App.forceQuit(SdkProvider.getInstance().getActivity());
        } else {
            withErrorListener.listener.onFinished(new AlResult<UserModel>(
                    AccountApi.CODE_FAILED,
                    false,
                    result.message())
            );
        }
    }

}
