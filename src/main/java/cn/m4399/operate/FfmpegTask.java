/*
 * Runs an ffmpeg command list in the background while a main-thread animator shows estimated
 * progress for it. doInBackground creates a log file, starts the ProgressAnimator, executes the
 * commands and waits on the returned id. It then dumps the log, stops the animator and returns the
 * exit result with the elapsed time and the log path. The exec id is kept in a field so that
 * cancel can stop the run. The animator chains three ticks: a time-based phase up to 0.94, a slow
 * linear creep toward 0.99, then nothing.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegTask extends MainThreadTask<ExecResult> {

    private final String[] commands;
    private final ProgressSource listener;

    private int execId;

    public FfmpegTask(@NonNull String[] commands, @NonNull ProgressSource listener) {
        this.commands = commands;
        this.listener = listener;
    }

    /**
     * Supplies the expected duration and the progress range used to animate the progress.
     */
    public interface ProgressSource {
        float getDuration();

        float getProgressRange();
    }

    @NonNull
    private File createTempDir() {
        File tmpDir = new File(AlContext.appContext().getFilesDir(), "m4399_temp");
        SdkFileIO.mkdirsIfNeed(tmpDir);
        return tmpDir;
    }

    /**
     * Returns null when the temp file cannot be created; ffmpeg is then given a null log path, and
     * the later log dump is skipped.
     */
    @Nullable
    private String createLogPath() {
        String logPath = null;
        try {
            logPath = File.createTempFile("ffmpeg_cmd_", ".log", createTempDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logPath;
    }

    @NonNull
    @Override
    protected ExecResult doInBackground(@NonNull ProgressListener callback) {
        long start = SystemClock.elapsedRealtime();
        String logPath = createLogPath();

        ProgressAnimator progressAnimator = new ProgressAnimator(listener.getDuration(),
                listener.getProgressRange(), callback);
        progressAnimator.start();
        // The id is stored before waiting so that cancel() can reach the running job. A result of
        // zero or less skips waitFor, and the task returns -1.
        int execResult = execId = Ffmpeg.exec(commands, logPath);
        int result = -1;
        if (execResult > 0) {
            result = Ffmpeg.waitFor(execResult);
        }
        if (logPath != null) {
            // Print the ffmpeg logs to help debug.
            RecordHelper.logger.d(SdkFileIO.read(logPath));
        }
        // Stopping only clears the running flag; a tick that is already posted runs once more,
        // sees the flag and does not post again.
        progressAnimator.stop();

        long duration = SystemClock.elapsedRealtime() - start;
        RecordHelper.logger.d("duration:{0}", duration);
        return new ExecResult(result, duration, logPath);
    }

    /**
     * Does nothing until exec has returned a positive id.
     */
    public void cancel() {
        if (execId > 0) {
            Ffmpeg.cancel(execId);
        }
    }

    protected static class ProgressAnimator {

        private interface ProgressCallback {
            void onProgress(float progress);
        }

        private abstract static class BaseTick implements Runnable {

            private final ProgressCallback listener;

            public BaseTick(@Nullable ProgressCallback listener) {
                this.listener = listener;
            }

            protected void notifyProgress(float progress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        }

        /**
         * Update the progress by the elapsed time.
         */
        private class TimedTick extends BaseTick {

            final long startTime;

            public TimedTick(@Nullable ProgressCallback listener) {
                super(listener);

                startTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void run() {
                if (running.get()) {
                    // Elapsed time is in milliseconds, so duration is read in the same unit: with
                    // duration 10000 and range 1.0, 5000 ms in gives 0.5.
                    long timedSeconds = SystemClock.elapsedRealtime() - startTime;
                    // Current percentage, scaled by progressRange.
                    final float progress = progressRange * timedSeconds / duration;
                    if (progress <= slowThreshold) {
                        callback.onProgress(progress);
                        mainHandler.postDelayed(this, frameInterval);
                    } else {
                        notifyProgress(slowThreshold);
                    }
                }
            }
        }

        /**
         * Grow the progress linearly by a fixed step, and stop when it exceeds 99%.
         */
        private class LinearTick extends BaseTick {

            float progress;

            public LinearTick(@Nullable ProgressCallback listener, float progress) {
                super(listener);

                this.progress = progress;
            }

            @Override
            public void run() {
                if (running.get()) {
                    // Each 33 ms frame adds 2.75e-5, so going from 0.94 to 0.99 takes about 1818
                    // frames, roughly 60 seconds.
                    final float step = ProgressAnimator.increment;
                    final float increment = progress + step;
                    progress = increment;
                    if (increment <= fastThreshold) {
                        callback.onProgress(progress);
                        mainHandler.postDelayed(this, frameInterval);
                    } else {
                        notifyProgress(increment);
                    }
                }
            }
        }

        /**
         * Do nothing.
         */
        private static class NoopTick extends BaseTick {

            public NoopTick(@Nullable ProgressCallback listener) {
                super(listener);
            }

            @Override
            public void run() {
                // Do nothing.
            }
        }

        private static final Handler mainHandler = new Handler(Looper.getMainLooper());
        private static final long frameInterval = 33;

        private static final float slowThreshold = 0.94f;
        private static final float fastThreshold = 0.99f;
        private static final float increment = 2.7500006e-05F;

        private final ProgressListener callback;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private final float duration;
        private final float progressRange;

        public ProgressAnimator(float duration, float progressRange,
                @NonNull ProgressListener callback) {
            this.duration = duration;
            this.progressRange = progressRange;
            this.callback = callback;
        }

        /**
         * The TimedTick's listener builds a LinearTick that starts at the handed-over value and
         * runs it at once within the same main-thread call. The LinearTick's listener ends the
         * chain with a NoopTick. Every reported value goes to the ProgressListener given to the
         * constructor.
         */
        public void start() {
            running.set(true);
            Runnable tick = new TimedTick(new ProgressCallback() {
                @Override
                public void onProgress(float progress) {
                    Runnable tick = new LinearTick(new ProgressCallback() {
                        @Override
                        public void onProgress(float progress) {
                            new NoopTick(null).run();
                        }
                    }, progress);
                    tick.run();
                }
            });
            mainHandler.post(tick);
        }

        public void stop() {
            running.set(false);
        }
    }
}
