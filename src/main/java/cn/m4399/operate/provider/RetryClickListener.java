/*
 * Handles the retry button of the network error dialog. It asks ServerCheckLimiter for clearance
 * and hands it a RetryResultListener that holds this listener and the clicked dialog.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;

import cn.m4399.operate.ServerCheckLimiter;
import cn.m4399.operate.support.AlListener;

class RetryClickListener implements DialogInterface.OnClickListener {
    final AlListener listener;
    final ConfigLoader loader;

    RetryClickListener(ConfigLoader loader, AlListener listener) {
        this.loader = loader;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ServerCheckLimiter.check(new RetryResultListener(this, dialog));
    }
}
