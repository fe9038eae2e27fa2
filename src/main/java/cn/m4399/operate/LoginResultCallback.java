/*
 * Converts the account layer's UserModel result for the public login listener held by its
 * LoginRunnable. A null model becomes a new empty User, so the listener never receives null.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginResultCallback implements AlListener<UserModel> {
    final LoginRunnable runnable;

    LoginResultCallback(LoginRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFinished(AlResult<UserModel> result) {
        User user =
                result.data() != null ? result.data().toUser() : new User();
        runnable.onLoginFinishedListener.onLoginFinished(result.success(), result.code(), user);
    }
}
