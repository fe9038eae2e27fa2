/*
 * Middle step of clip export, run when the ffmpeg helper reports: success opens the export
 * progress dialog for the request with a ClipCachedListener, and failure reports AlResult.BAD to
 * the original caller.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ClipPreparedListener implements AlListener<Void> {
    final ClipExportListener clipExportListener;

    ClipPreparedListener(ClipExportListener clipExportListener) {
        this.clipExportListener = clipExportListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {

        if (result.success()) {
            clipExportListener.fragment.showExportProgress(clipExportListener.clipRequest, new ClipCachedListener(this));
        } else {
            clipExportListener.listener.onFinished(AlResult.BAD);
        }
    }
}
