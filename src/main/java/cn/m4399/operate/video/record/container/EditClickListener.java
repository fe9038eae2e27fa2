/*
 * Handles the menu's edit entrance. It checks free storage in the container's video directory and
 * passes the outcome to EditResultListener, which holds this listener to reach the menu.
 */
package cn.m4399.operate.video.record.container;

import android.os.Build;
import android.view.View;

import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;

class EditClickListener implements View.OnClickListener {
    final RecordMenu.MenuDialog menu;

    EditClickListener(RecordMenu.MenuDialog dialog) {
        this.menu = dialog;
    }

    @Override
    public void onClick(View v) {
        // VANILLA_ICE_CREAM is API level 35, so on that release and newer the entrance only shows
        // a toast and no storage check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ActivityExt.toast(Res.string("m4399_record_msg_device_not_support"));
            return;
        }

        new StorageSpaceChecker().checkSpace(menu.getOwnerActivity(), RecordMenu.getContainer().storage.getVideoDir(), new EditResultListener(this));
    }
}
