/*
 * Cancel-button handler of the network-error dialog: it closes the dialog and ends the update
 * check by reporting code 3 with the network error tip to the original caller's listener.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.support.Res;

class CancelClickListener implements DialogInterface.OnClickListener {
    final VersionCheckCallback callback;

    CancelClickListener(VersionCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The task's listener is called, not the callback itself, so no further dialog or retry
        // follows.
        callback.task.listener.onResult(3, Res.getString(
                Res.string("m4399_ope_game_box_net_error_tip")));
    }
}
