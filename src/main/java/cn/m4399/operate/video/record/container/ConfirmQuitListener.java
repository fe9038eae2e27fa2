/*
 * Handles the confirming button of the quit dialog: it stops the suspension controller, stops
 * recording on the SDK's current activity (passing false), then closes the confirmation and the
 * menu it reached through QuitClickListener.
 */
package cn.m4399.operate.video.record.container;

import android.content.DialogInterface;

import cn.m4399.operate.video.record.sus.RecordSuspensionController;

class ConfirmQuitListener implements DialogInterface.OnClickListener {
    final QuitClickListener clickListener;

    ConfirmQuitListener(QuitClickListener l) {
        this.clickListener = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RecordSuspensionController.getInstance().stop();
        RecordMenu.getContainer().stopRecording(RecordMenu.getActivity(), false);
        dialog.dismiss();
        clickListener.menu.dismiss();
    }
}
