/*
 * Handles the close button of the permission settings dialog. It gives up on the permission flow
 * and brings the record menu back on the SDK's current activity.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

class CloseDialogListener implements View.OnClickListener {
    final PermissionSettingDialog dialog;

    CloseDialogListener(PermissionSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        dialog.activity.finish();
        RecordMenu.showMenu(cn.m4399.operate.provider.SdkProvider.getInstance().getActivity());
    }
}
