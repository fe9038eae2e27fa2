/*
 * Handles the menu's recording entrance by checking free storage in the container's video
 * directory and handing the result to RecordResultListener, which reaches the menu through this
 * listener.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

import cn.m4399.operate.StorageSpaceChecker;

class RecordClickListener implements View.OnClickListener {
    final RecordMenu.MenuDialog menu;

    RecordClickListener(RecordMenu.MenuDialog menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        new StorageSpaceChecker().checkSpace(menu.getOwnerActivity(), RecordMenu.getContainer().storage.getVideoDir(), new RecordResultListener(this));
    }
}
