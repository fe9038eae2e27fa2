/*
 * Retry-button handler of the network-error dialog: it closes the dialog and runs checkUpdate
 * again with the task's activity and listener, so the event report, switch check and request all
 * repeat.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final VersionCheckCallback callback;

    RetryClickListener(VersionCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        UpdateChecker.checkUpdate(callback.task.activity, callback.task.listener);
    }
}
