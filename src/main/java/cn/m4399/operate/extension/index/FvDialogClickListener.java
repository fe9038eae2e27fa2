/*
 * Handles the face-verify dialog's account link by passing ucji's activity, the dialog, and the
 * func and orderNo of changeAccountButton to ucji.setOnClick. A View click does not carry the
 * dialog, so the dialog is captured when this listener is built.
 */
package cn.m4399.operate.extension.index;

import android.view.View;

import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FaceVerifyInfo;

class FvDialogClickListener implements View.OnClickListener {
    final FvDialogFinishedListener listener;
    final FVBaseDialog dialog;
    final FaceVerifyInfo info;

    FvDialogClickListener(FvDialogFinishedListener listener, FVBaseDialog dialog, FaceVerifyInfo info) {
        this.listener = listener;
        this.dialog = dialog;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        listener.ucji.setOnClick(
                listener.ucji.activity,
                dialog,
                info.changeAccountButton.func,
                info.changeAccountButton.orderNo);
    }
}
