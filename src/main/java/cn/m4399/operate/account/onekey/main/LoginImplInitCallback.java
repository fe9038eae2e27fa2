/*
 * Ends the init flow: after client selection it reports to the init caller, and it never uses the
 * selected client itself.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.OneKeyClient;

class LoginImplInitCallback implements LoginImplSelector.LoginImplCallback {
    private final ConfigInitListener initListener;
    private final ClientConfig config;

    LoginImplInitCallback(ConfigInitListener initListener, ClientConfig config) {
        this.initListener = initListener;
        this.config = config;
    }

    @Override
    public void onLoginImplResult(long code, String message, OneKeyClient impl) {
        // While another p3rd remains, the caller gets 0 and "success" whatever code the selection
        // returned.
        if (config.hasNextP3rd()) {
            // 可以尝试其他 p3rd
            initListener.callback.onResult(0L, "success");
        } else {
            initListener.callback.onResult(code, message);
        }
    }
}
