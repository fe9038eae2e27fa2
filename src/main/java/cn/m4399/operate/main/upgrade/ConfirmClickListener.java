/*
 * Positive-button handler for the mobile-data warning: it closes the warning dialog, then starts
 * the download on the upgrade dialog held by its owner.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DownloadClickListener owner;

    ConfirmClickListener(DownloadClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.dialog.startDownload();
    }
}
