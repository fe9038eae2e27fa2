/*
 * Receives the storage-space check for an export; success queues a ClipPreparedListener on the
 * ffmpeg helper's finish listeners, while failure reports AlResult.BAD straight to the caller.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ClipExportListener implements AlListener<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRequest clipRequest;
    /**
     * Caller's callback; every path of the export chain ends by calling it.
     */
    final AlListener listener;

    ClipExportListener(VideoEditFragment fragment, VideoEditFragment.ClipRequest clipRequest, AlListener listener) {
        this.fragment = fragment;
        this.clipRequest = clipRequest;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {

        if (result.success()) {
            fragment.ffmpegHelper.addFinishListener(new ClipPreparedListener(this));
        } else {
            listener.onFinished(AlResult.BAD);
        }
    }
}
