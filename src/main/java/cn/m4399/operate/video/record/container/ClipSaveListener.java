/*
 * Completion callback for a clip task: only when the clip succeeds, it deletes the source
 * recording at task.path and asks the container's storage to generate thumbnails for the clipped
 * output.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.persist.SdkFileIO;

/**
 * Clip video and generate thumbnail.
 */
class ClipSaveListener implements AlListener<Void> {
    final ClipSaveTask task;

    ClipSaveListener(ClipSaveTask task) {
        this.task = task;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            SdkFileIO.rm(task.path);

            task.container.storage.generateThumbnails(task.outputPath, 2);
        }
    }
}
