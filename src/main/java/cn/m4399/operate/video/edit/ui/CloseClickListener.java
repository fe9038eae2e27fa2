/*
 * Close button of the exit dialog: dismisses it and releases the action lock that confirmExit
 * took, so back and publish respond again.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Dialog;
import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final ExitActionDialog exitDialog;
    final Dialog dialog;

    CloseClickListener(ExitActionDialog exitDialog, Dialog dialog) {
        this.exitDialog = exitDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        dialog.dismiss();
        exitDialog.fragment.unlockAction();
    }
}
