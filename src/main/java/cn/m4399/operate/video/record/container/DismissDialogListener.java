/*
 * Handles the close button of the storage warning dialog. It only dismisses the dialog and leaves
 * recording state untouched.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    final StorageWarningDialog dialog;

    DismissDialogListener(StorageWarningDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
