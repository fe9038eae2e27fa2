/*
 * Receives the ServerCheckLimiter outcome. Only on success does it reload the config through the
 * same ConfigLoader, with a DismissResultListener that closes the dialog; on failure nothing
 * happens and the dialog stays open.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class RetryResultListener implements AlListener<Void> {
    final DialogInterface dialog;
    final RetryClickListener clickListener;

    RetryResultListener(RetryClickListener clickListener, DialogInterface dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            clickListener.loader.loadConfig(new DismissResultListener(this));
        }
    }
}
