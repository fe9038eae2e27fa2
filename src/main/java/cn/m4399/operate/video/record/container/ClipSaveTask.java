/*
 * Runnable that cuts lengthMs milliseconds, starting at startMs, from the recording at path into
 * outputPath through VideoEditLauncher.processVideo. It passes a ClipSaveListener that handles the
 * result, and RecordContainer.scheduleClip posts it on the main handler.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoEditLauncher;

/**
 * Clip video and generate thumbnail.
 */
class ClipSaveTask implements Runnable {
    final RecordContainer container;
    final String path;
    final long startMs;
    final long lengthMs;
    final String outputPath;

    ClipSaveTask(RecordContainer container, String path, long startMs, long lengthMs,
                 String outputPath) {
        this.container = container;
        this.path = path;
        this.startMs = startMs;
        this.lengthMs = lengthMs;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        VideoEditLauncher.processVideo(path, startMs, lengthMs, outputPath,
                new ClipSaveListener(this));
    }
}
