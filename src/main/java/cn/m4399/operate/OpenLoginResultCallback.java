/*
 * Converts the account layer's UserModel result for the listener held by an OpenLoginRunnable. A
 * null model becomes a new empty User, so the listener always gets a non-null user.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class OpenLoginResultCallback implements AlListener<UserModel> {
    final OpenLoginRunnable runnable;

    OpenLoginResultCallback(OpenLoginRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFinished(AlResult<UserModel> result) {
        User user =
                result.data() != null ? result.data().toUser() : new User();
        runnable.onLoginFinishedListener.onLoginFinished(result.success(), result.code(), user);
    }
}
