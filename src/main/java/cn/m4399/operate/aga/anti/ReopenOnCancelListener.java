/*
 * Shows the attempt's hidden auth dialog again whenever the confirm dialog is cancelled, whether
 * by its cancel button or by any other cancel of the dialog.
 */
package cn.m4399.operate.aga.anti;

import android.content.DialogInterface;

class ReopenOnCancelListener implements DialogInterface.OnCancelListener {
    final RealNameCallback callback;

    ReopenOnCancelListener(RealNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.account.show();
    }
}
