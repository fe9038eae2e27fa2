/*
 * Final step of clip export: on success it stores the request as the fragment's lastClip, so
 * exportClip can skip an identical re-export, and in every case it forwards the result to the
 * caller's listener.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ClipCachedListener implements AlListener<Void> {
    final ClipPreparedListener clipPreparedListener;

    ClipCachedListener(ClipPreparedListener clipPreparedListener) {
        this.clipPreparedListener = clipPreparedListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {

        if (result.success()) {
            clipPreparedListener.clipExportListener.fragment.lastClip = clipPreparedListener.clipExportListener.clipRequest;
        }

        clipPreparedListener.clipExportListener.listener.onFinished(result);
    }
}
