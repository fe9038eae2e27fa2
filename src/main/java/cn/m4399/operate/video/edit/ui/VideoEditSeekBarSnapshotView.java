/*
 * Draws a strip of video thumbnails across a chosen time range, filling them in as background
 * threads extract them. startSnapshots replaces any running task with a new one. On the calling
 * thread, that task sizes the frames from one sample frame and the view's size, then splits the
 * frame indices across a shared thread pool. Workers write scaled frames into fixed slots of a
 * shared list and ask for a redraw, and onDraw paints whichever slots are filled. Detaching
 * cancels the task and shuts the pool down, so the next start builds a new pool.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditSeekBarSnapshotView extends View {
    /**
     * Processors plus two, also used as the stride between a thread's frames: with 8 processors
     * there are 10 threads, and thread 3 takes frames 3, 13, 23 and so on.
     */
    private static final int threadPoolSize = Runtime.getRuntime().availableProcessors() + 2;
    private final Paint snapshotPaint = new Paint();
    private String path;
    // 设定的开始区间。
    private int startSeconds;
    private int lengthSeconds;
    private SnapshotTask snapshotTask;
    private ExecutorService executor;

    public VideoEditSeekBarSnapshotView(Context context) {
        super(context);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPath(@NonNull String path) {
        this.path = path;
        // Resets the length to zero, so setRange must follow with a positive length before
        // startSnapshots extracts anything.
        setRange(0, 0);
    }

    public void setRange(int startSeconds, int lengthSeconds) {
        this.startSeconds = startSeconds;
        this.lengthSeconds = lengthSeconds;
    }

    /**
     * Synchronized with onDetachedFromWindow over the task and pool fields. The old task is only
     * flagged, so its workers stop before their next frame while the new task's jobs queue on the
     * same pool.
     */
    public synchronized void startSnapshots() {
        if (snapshotTask != null) {
            snapshotTask.cancel();
        }
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threadPoolSize);
        }
        snapshotTask = new SnapshotTask(path, startSeconds, lengthSeconds, threadPoolSize, executor);
        snapshotTask.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        SnapshotTask task = snapshotTask;
        if (task == null) return;

        // 将截图按顺序依次绘制。
        float xPosition = 0.0f;
        // The copy-on-write list can be iterated while workers set slots. An empty slot still
        // advances x, so each frame keeps its own position: slot 2 always starts at 2 *
        // frameWidth.
        for (Bitmap bitmap : task.bitmaps) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, xPosition, 0, snapshotPaint);
            }
            xPosition += task.frameWidth;
        }
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (snapshotTask != null) {
            snapshotTask.cancel();
            snapshotTask = null;
        }
        if (executor != null) {
            // shutdownNow interrupts running workers and drops queued jobs. Because the field
            // becomes null, the next startSnapshots creates a fresh pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    private class SnapshotTask {
        private final String sourcePath;
        private final long startMillis;
        private final long lengthMillis;
        private final int threadCount;
        private final ExecutorService executor;
        /**
         * One slot per frame index, written by workers and read by onDraw; a slot is null until
         * its frame is extracted.
         */
        private final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private int frameCount;
        private float frameWidth;
        private float frameHeight;
        private long frameIntervalMillis;

        public SnapshotTask(@NonNull String sourcePath, int startSeconds, int lengthSeconds,
                            int threadCount, @NonNull ExecutorService executor) {
            this.sourcePath = sourcePath;
            this.startMillis = secondsToMillis(startSeconds);
            this.lengthMillis = secondsToMillis(lengthSeconds);
            this.threadCount = threadCount;
            this.executor = executor;
        }

        private long secondsToMillis(int seconds) {
            return 1000L * seconds;
        }

        private void prepareFrames() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourcePath);
            // 以一帧计算，根据控件高度自动调整它的宽度，然后根据控件总宽度可以算出帧个数。
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With no sample frame the count stays zero, so scheduleExtraction submits jobs that
            // extract nothing.
            if (bitmap == null) {
                return;
            }
            float currentFrameHeight = VideoEditSeekBarSnapshotView.this.getHeight();
            // Keeps the frame's aspect ratio at the view's height: a 1280x720 frame in a 100 px
            // tall view gives a width of about 177.8.
            float currentFrameWidth = currentFrameHeight / bitmap.getHeight() * bitmap.getWidth();
            // One more frame than fits whole, so the strip has no gap: a 600 px wide view fits 3
            // whole frames of 177.8, giving 4.
            int currentFrameCount = (int) (VideoEditSeekBarSnapshotView.this.getWidth() / currentFrameWidth) + 1;
            // Each frame is then narrowed to share the width exactly: 600 / 4 = 150 px, so the
            // images are squeezed slightly.
            float currentFrameWidthFix = (float) VideoEditSeekBarSnapshotView.this.getWidth() / currentFrameCount;
            // 释放这一帧。
            bitmap.recycle();

            this.frameCount = currentFrameCount;
            this.frameWidth = currentFrameWidthFix;
            this.frameHeight = currentFrameHeight;
            // The interval is the length over the frame count: 60 s over 4 frames gives 15000 ms.
            this.frameIntervalMillis = (long) ((float) lengthMillis / currentFrameCount);
        }

        private void scheduleExtraction() {
            bitmaps.clear();
            Bitmap[] temp = new Bitmap[frameCount];
            Arrays.fill(temp, null);
            bitmaps.addAll(Arrays.asList(temp));

            for (int index = 0; index < threadCount; index++) {
                // 将帧截图平均分到各线程上，提取出来。
                int remainder = frameCount / threadCount;
                // end is the last index this thread reaches with a stride of threadCount, pulled
                // back one stride if it runs past the end. With 10 frames and 6 threads, 10 / 6 =
                // 1. Thread 3 gets end 9 and takes 3 and 9. Thread 4 gets 10, pulled back to 4,
                // and takes only 4. With fewer frames than threads the end goes negative and that
                // thread takes nothing.
                int end = index + remainder * threadCount;
                if (end >= frameCount) {
                    end = end - threadCount;
                }

                final int start = index;
                final int finalEnd = end;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        extractFrames(start, finalEnd, threadCount);
                    }
                });
            }
        }

        @NonNull
        private Bitmap scaleBitmap(@NonNull Bitmap bitmap,
                                   float targetWidth,
                                   float targetHeight) {
            Matrix matrix = new Matrix();
            // Width and height scale separately to hit the exact slot size, so the aspect ratio is
            // not kept.
            float scaleWidth = targetWidth / bitmap.getWidth();
            float scaleHeight = targetHeight / bitmap.getHeight();
            matrix.setScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        /**
         * 提取一组帧。
         */
        private void extractFrames(int start, int end, int step) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourcePath);
            int index = start;
            // The flag is checked before each frame, so a cancel lets the current frame finish but
            // starts no new one.
            while (!cancelled.get() && index <= end) {
                // 开始时间 + 时间差 * 索引 = 这一组里当前帧的时间
                long position = startMillis + frameIntervalMillis * index;
                Bitmap originalBitmap = retriever.getFrameAtTime(position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // 缩放截图。
                Bitmap scaledBitmap = scaleBitmap(originalBitmap, frameWidth, frameHeight);
                bitmaps.set(index, scaledBitmap);
                // trigger onDraw().
                VideoEditSeekBarSnapshotView.this.postInvalidate();
                index += step;
            }

            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void start() {
            if (!started.compareAndSet(false, true)) {
                // 已经启动了。
                return;
            }
            // The list stays empty here, so onDraw paints nothing for this task.
            if (lengthMillis <= 0) {
                return;
            }
            // 准备截图的数量和时间。
            prepareFrames();
            // 开抽帧线程。
            scheduleExtraction();
        }

        public void cancel() {
            // Only sets the flag; queued jobs still start but exit at their first check.
            cancelled.set(true);
        }
    }
}
