/*
 * Positive button of the exit dialog: dismisses it and exports the current trim, handing the
 * outcome to a SaveResultListener that finishes or unlocks.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final VideoEditFragment fragment;

    ExitConfirmListener(VideoEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        fragment.exportClip(new SaveResultListener(this));
    }
}
