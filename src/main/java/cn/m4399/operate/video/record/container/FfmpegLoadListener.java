/*
 * Handles the result of the FFmpeg load started by FfmpegLoadLifecycle. It first clears the
 * lifecycle's loading flag so a later resume can try again. On success it resumes recording in the
 * host activity. On failure it reopens the record menu, deletes the prepared record file, shows a
 * failure toast and puts the container back into STATE_PENDING_LOAD.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

/**
 * Callback after loading the FFmpeg library dynamically.
 */
class FfmpegLoadListener implements AlListener<Void> {

    final FfmpegLoadLifecycle lifecycle;

    FfmpegLoadListener(FfmpegLoadLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        lifecycle.loading = false;
        if (result.success()) {
            lifecycle.container.resumeRecording(lifecycle.hostActivity);
        } else {
            RecordMenu.showMenu(lifecycle.hostActivity);
            String path = lifecycle.container.storage.prepareRecordFile(false);
            SdkFileIO.rm(path);
            ActivityExt.toast(Res.string("m4399_record_container_sus_dynamic_load_failure"));

            // Return to pending load.
            lifecycle.container.state = RecordContainer.STATE_PENDING_LOAD;
        }
    }
}
