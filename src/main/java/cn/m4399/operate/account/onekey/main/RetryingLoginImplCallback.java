/*
 * Drives the p3rd fallback loop of fetchLoginImpl. A failed client selection or a failed
 * requestLogin advances the shared config to its next p3rd and restarts selection, until one
 * attempt succeeds or no p3rd remains.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import cn.m4399.operate.OneKeyClient;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.support.AlLog;

class RetryingLoginImplCallback implements LoginImplSelector.LoginImplCallback {
    final ResultCallback3 callback;
    final ClientConfig config;
    final OneKeyLoginManager manager;

    RetryingLoginImplCallback(OneKeyLoginManager manager, @NonNull ResultCallback3 callback,
                              @NonNull ClientConfig config) {
        this.manager = manager;
        this.callback = callback;
        this.config = config;
    }

    /**
     * 处理错误，还有下一个 p3rd 时重试，否则回调结果。
     */
    final void retryOrNotify(long code, String message) {
        // Each retry changes the same config and builds a new instance of this class through
        // initLoginImpl. The failure loop ends when hasNextP3rd is false, and the last failure's
        // code is then reported.
        if (config.hasNextP3rd()) {
            AlLog.v("/=/=/=/======== WARING: retry more p3rd....");
            config.nextP3rd();

            // 重试
            manager.initLoginImpl(config, callback);
        } else {
            callback.onResult(code, message);
        }
    }

    @Override
    public void onLoginImplResult(long code, String message, OneKeyClient client) {
        AlLog.d("====== 2.0 Login-%s getLoginImpl? %s, %s",
                client == null ? "None" : client.getCarrierName(),
                code,
                message
        );
        if (code != 0L || client == null) {
            AlLog.v("////// cannot support service, has next p3rd? %s", config.hasNextP3rd());
            retryOrNotify(code, message);
            return;
        }

        AlLog.v("////// %s available", client.getCarrierName());
        // Selection alone is not success: the client's requestLogin result decides it, through
        // RetryResultListener.
        client.requestLogin(new RetryResultListener(this));
    }
}
