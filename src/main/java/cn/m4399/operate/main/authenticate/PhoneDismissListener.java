/*
 * Sends the phone dialog's stored result code and message to its listener whenever the dialog is
 * dismissed, so every way of closing it produces one result.
 */
package cn.m4399.operate.main.authenticate;

import android.content.DialogInterface;

class PhoneDismissListener implements DialogInterface.OnDismissListener {

    final PhoneStepDialog dialog;

    PhoneDismissListener(PhoneStepDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog.listener.onResult(this.dialog.resultCode, this.dialog.resultMessage);
    }
}
