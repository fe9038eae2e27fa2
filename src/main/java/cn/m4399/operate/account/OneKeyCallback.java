/*
 * Receives the fetched one-key login config. On success it goes on to check quick-login support
 * and later joins both results; on failure it passes the fetch error straight to the listener.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OneKeyLoginManager;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class OneKeyCallback implements AlListener<OneKeyLoginManager.OneKeyLoginConfig> {
    final QuickLoginFlow owner;
    final AlListener listener;

    OneKeyCallback(QuickLoginFlow owner, AlListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<OneKeyLoginManager.OneKeyLoginConfig> result) {
        if (result.success()) {
            owner.checkQuickLoginSupport(new OneKeyResultCallback(this, result));
        } else {
            listener.onFinished(result);
        }
    }
}
