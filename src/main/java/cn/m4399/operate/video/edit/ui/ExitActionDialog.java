/*
 * Exit dialog that also wires its close button, a way out besides the builder's two buttons;
 * closing only dismisses and unlocks, without saving or finishing. The dialog passes itself as
 * both arguments.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class ExitActionDialog extends ActionDialog {
    final VideoEditFragment fragment;

    ExitActionDialog(VideoEditFragment fragment, Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        this.fragment = fragment;
    }

    @Override
    protected void initViews() {
        setOnClick(Res.id("m4399_ope_id_ib_close"), new CloseClickListener(this, this));
    }
}
