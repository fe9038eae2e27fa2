/*
 * Close-icon handler for PermissionDialog: dismisses it and reopens the record menu in the current
 * SDK activity, without opening settings or clearing the permission flag.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Cancel showing permission dialog.
 */
class PermissionCloseListener implements View.OnClickListener {

    final PermissionDialog dialog;

    PermissionCloseListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        RecordMenu.showMenu(SdkProvider.getInstance().getActivity());
    }
}
