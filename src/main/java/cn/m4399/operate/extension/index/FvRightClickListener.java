/*
 * Handles the face-verify dialog's right button by passing ucji's activity, the clicked dialog and
 * the secondaryButton's func and orderNo to ucji.setOnClick. The cast to FVBaseDialog works
 * because FvDialogFinishedListener only attaches this listener to an FVBaseDialog.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FaceVerifyInfo;

class FvRightClickListener implements DialogInterface.OnClickListener {
    final FvDialogFinishedListener listener;
    final FaceVerifyInfo info;

    FvRightClickListener(FvDialogFinishedListener listener, FaceVerifyInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.ucji.setOnClick(
                listener.ucji.activity,
                (FVBaseDialog) dialog,
                info.secondaryButton.func,
                info.secondaryButton.orderNo);
    }
}
