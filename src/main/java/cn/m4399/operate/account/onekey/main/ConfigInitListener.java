/*
 * Receives the loaded client config at SDK init and passes it to the shared client selector. A
 * failed config load goes straight to the caller's callback, while a loaded config reaches the
 * caller later through LoginImplInitCallback.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

/**
 * 初始化配置文件的监听器
 */
class ConfigInitListener implements AlListener<ClientConfig> {
    /**
     * Read by LoginImplInitCallback, which reports the init outcome through it.
     */
    final ResultCallback3 callback;
    final OneKeyLoginManager manager;

    ConfigInitListener(OneKeyLoginManager manager, @NonNull ResultCallback3 callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onFinished(AlResult<ClientConfig> result) {
        AlLog.i("====== 1.1 Init SDK: %s", result);

        if (result.success()) {
            ClientConfig config = result.data();
            manager.loginImplSelector.selectLoginImpl(config, new LoginImplInitCallback(this, config));
        } else {
            callback.onResult(result.code(), result.message());
        }
    }
}
