/*
 * Receives the current client config at the start of doLogin and carries the login request's
 * activity, page settings, callback and negotiation listener into client selection. A loaded
 * config goes to the shared selector with a LoginImplLoginCallback, which reads these fields. A
 * failed load is reported through notifyLoginResult, which also clears the stored listener and may
 * reset the config.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginResultListener implements AlListener<ClientConfig> {
    final ResultCallback2 loginCallback;
    final Activity activity;
    final AuthPageConfig authConfig;
    final LoginListener negotiation;
    final OneKeyLoginManager manager;

    LoginResultListener(OneKeyLoginManager manager, ResultCallback2 loginCallback,
                        Activity activity, AuthPageConfig config,
                        LoginListener negotiation) {
        this.manager = manager;
        this.loginCallback = loginCallback;
        this.activity = activity;
        this.authConfig = config;
        this.negotiation = negotiation;
    }

    @Override
    public void onFinished(AlResult<ClientConfig> result) {
        if (result.success()) {
            manager.loginImplSelector.selectLoginImpl(result.data(),
                    new LoginImplLoginCallback(this, result));
        } else {
            OneKeyLoginManager.notifyLoginResult(loginCallback, result.code(), result.message());
        }
    }
}
