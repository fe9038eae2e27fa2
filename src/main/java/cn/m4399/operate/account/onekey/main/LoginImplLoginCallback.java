/*
 * Continues the login flow after client selection. A failure goes to the login callback with no
 * snapshot, and a selected client is given the activity, the config, the page settings and both
 * listeners so it can run the login.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.OneKeyClient;
import cn.m4399.operate.support.AlResult;

class LoginImplLoginCallback implements LoginImplSelector.LoginImplCallback {
    private final LoginResultListener listener;
    private final AlResult<ClientConfig> result;

    LoginImplLoginCallback(LoginResultListener listener, AlResult<ClientConfig> result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onLoginImplResult(long code, String message, OneKeyClient loginImpl) {
        if (code != 0L || loginImpl == null) {
            listener.loginCallback.onResult(code, message, null);
            return;
        }

        // 获取执行登录
        listener.manager.loginListener = listener.loginCallback;
        loginImpl.login(listener.activity, result.data(), listener.authConfig, listener.loginCallback, listener.negotiation);
    }
}
