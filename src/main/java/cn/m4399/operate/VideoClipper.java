/*
 * Cuts a time range out of a video with ffmpeg, either by re-encoding or by copying streams,
 * running each command as an FfmpegTask on one shared TaskExecutor. Each mode keeps its own speed
 * figure in SdkPreference: SpeedEstimator hands the task the source size and stored figure, and a
 * successful run overwrites the figure. Progress and the outcome go to an optional
 * ProgressCallback2.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;

public class VideoClipper {
    /**
     * Shared by every clip from this instance; cancel shuts it down.
     */
    private final TaskExecutor encoder;

    public VideoClipper() {
        // The default constructor passes 1 as the executor's speed value.
        this(1);
    }

    public VideoClipper(int speed) {
        this.encoder = new TaskExecutor(speed);
    }

    public void cancel() {
        encoder.shutdown();
    }

    /**
     * <h2>Clip video by decoding and encoding</h2>
     *
     * @param videoPath path of source
     * @param timeFrom  start time
     * @param duration  duration
     * @param tragetPath target path
     * @param listener progress for decoding
     */
    public @NonNull
    FfmpegTask clip(@NonNull String videoPath, long timeFrom, long duration, @NonNull String tragetPath,
                    @Nullable ProgressCallback2 listener) {
        // Re-encodes with libopenh264 and aac on one thread, forcing a key frame every five
        // seconds (t >= n_forced*5) with variable frame rate; the output path is appended last as
        // a raw argument.
        return startTask(new FfmpegCommand()
                .setInput(videoPath)
                .seek(timeFrom)
                .setDuration(duration)
                .setThreads(1)
                .setVideoCodec("libopenh264")
                .setForceKeyFrames("expr:gte(t,n_forced*5)")
                .setVsync("vfr")
                .setAudioCodec("aac")
                .overwrite()
                .appendRaw(tragetPath)
                .toArgs(), new SpeedEstimator("clip", videoPath), listener);
    }

    /**
     * <h2>Clip video by copy stream</h2>
     *
     * @param videoPath path of source
     * @param timeFrom  start time
     * @param duration  duration
     * @param tragetPath target path
     * @param listener progress for decoding
     */
    public @NonNull
    FfmpegTask fastClip(@NonNull String videoPath, long timeFrom, long duration, @NonNull String tragetPath,
                        @Nullable ProgressCallback2 listener) {
        // Copies both streams without re-encoding, and stores its speed under a separate key from
        // clip.
        return startTask(new FfmpegCommand()
                .setInput(videoPath)
                .seek(timeFrom)
                .setDuration(duration)
                .setVideoCodec("copy")
                .setAudioCodec("copy")
                .overwrite()
                .appendRaw(tragetPath)
                .toArgs(), new SpeedEstimator("fast_clip", videoPath), listener);
    }

    /**
     * The task is submitted to the shared executor before it is returned, and each callback step
     * is null-checked since the listener is optional.
     */
    private @NonNull
    FfmpegTask startTask(@NonNull String[] args,
                         @NonNull final SpeedEstimator estimator,
                         @Nullable final ProgressCallback2 callback) {

        FfmpegTask task = new FfmpegTask(args, estimator);
        task.submitTo(encoder, new ProgressCallback<ExecResult>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onProgress(float progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onSuccess(@NonNull ExecResult result) {
                // Only exit code 0 counts as success and updates the stored speed; a non-zero code
                // still reaches the callback as a failure with the command's message.
                boolean ok = 0 == result.code;
                if (ok) {
                    // Record the speed of this cutting
                    estimator.recordSpeed(result.timeMillis);
                }
                if (callback != null) {
                    callback.onResult(ok, result.message);
                }
            }

            @Override
            public void onError(@NonNull Throwable error) {
                // Errors are logged and reported as a failed result carrying the throwable's
                // message.
                RecordHelper.logger.e(error.getMessage());
                if (callback != null) {
                    callback.onResult(false, error.getMessage());
                }
            }
        });
        return task;
    }

    /**
     * <h2>Record and estimate cutting speed</h2>
     */
    private static class SpeedEstimator implements FfmpegTask.ProgressSource {
        private static final String KEY_PREFIX = "video_edit_fun_speed_";
        private static final float KB_UNIT = 1024F;

        private final String key;
        private final float fileSize;

        public SpeedEstimator(@NonNull String type, @NonNull String source) {
            // E.g. type "clip" gives video_edit_fun_speed_clip and "fast_clip" gives
            // video_edit_fun_speed_fast_clip.
            key = KEY_PREFIX + type;
            // Size in bytes, read once; File.length() gives 0 for a missing file.
            fileSize = new File(source).length();
        }

        @Override
        public float getDuration() {
            return fileSize;
        }

        @Override
        public float getProgressRange() {
            // Last recorded speed for this mode, or 1024 before any successful run.
            return SdkPreference.get(key, KB_UNIT);
        }

        public void recordSpeed(long duration) {
            // Bytes per unit of the reported time, e.g. a 10240000-byte file finished in 2000
            // gives 5120.
            float estimatedSpeed = fileSize / duration;
            SdkPreference.set(key, estimatedSpeed);
        }
    }
}
