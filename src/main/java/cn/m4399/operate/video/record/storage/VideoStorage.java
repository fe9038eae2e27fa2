/*
 * Handles recorded-video files and their database rows in one `op_video` directory under the app's
 * external files directory. Recording files are named by the current time in milliseconds.
 * `ThumbnailTask` later turns a finished file into a row by reading its duration and a frame,
 * writing a JPEG thumbnail, and inserting a `StorageModel`. Queries and writes go through
 * `VideoModelDao`, and most are serialized on the shared static `DB_LOCK`.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "AccessStaticViaInstance", "PointlessBooleanExpression", "IfStatementWithIdenticalBranches"})
public class VideoStorage {
    private static final String VIDEO_DIR_NAME = "op_video";
    private static final String VIDEO_SUFFIX = ".mp4";

    private static final String DB_NAME = "OpVideo.db";
    private static final String DB_DIR_NAME = "op_video";

    // Static, so every `VideoStorage` instance serializes on the same monitor.
    private static final Object DB_LOCK = new Object();

    private final String videoDir;
    private final VideoModelDao database;
    private String currentFile;

    {
        // Runs for every instance and needs the application context to exist already.
        Context context = AlContext.appContext();
        videoDir = SdkFileIO.join(context.getExternalFilesDir(null).getAbsolutePath(), VIDEO_DIR_NAME);
        database = new VideoModelDao(DB_NAME, DB_DIR_NAME);
    }

    // Creates the directory on demand; `newVideoPath` below does not.
    public String getVideoDir() {
        SdkFileIO.mkdirsIfNeed(videoDir);
        return videoDir;
    }

    public String newVideoPath() {
        return SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    // With `newFile` false, returns the last prepared path, which is null before the first one. A
    // failed directory creation returns null.
    public String prepareRecordFile(boolean newFile) {
        if (!newFile) {
            return currentFile;
        }

        boolean ready;
        if (!(ready = SdkFileIO.mkdirs(videoDir))) {
            return null;
        }

        currentFile = SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
        try {
            // `createNewFile` returns false if the name already exists, for example after two
            // calls in the same millisecond, and null is then returned.
            ready = new File(currentFile).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ready) {
            RecordHelper.logger.v("use video file: {0}", currentFile);
            return currentFile;
        }
        return null;
    }

    // 使用指定 type 生成缩略图并写入数据库
    public void generateThumbnails(String video, int type) {
        // after task finished, task instance will be gc'ed.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                video, String.valueOf(type));
    }

    public boolean fileExists(StorageModel model) {
        return new File(model.videoPath).exists();
    }

    // `TextUtils.equals` treats two nulls as equal, so a record without a uid matches a user
    // without a uid.
    public boolean isOwnVideo(StorageModel model) {
        return TextUtils.equals(model.uid, SdkProvider.getInstance().getUser().uid);
    }

    void insert(StorageModel item) {
        synchronized (DB_LOCK) {
            database.insertModel(item);
        }
    }

    // Files are removed before the row is, and outside the lock. The row is matched by key, not by
    // path.
    public void delete(StorageModel item, boolean deleteFiles) {
        if (deleteFiles) {
            SdkFileIO.rm(item.videoPath);
            SdkFileIO.rm(item.thumbnailPath);
        }

        synchronized (DB_LOCK) {
            database.deleteModel(item.key);
        }
    }

    // Returns the first element in the order `queryAll` gives, or null when the table is empty.
    public StorageModel getLatest() {
        synchronized (DB_LOCK) {
            StorageModel[] items = database.queryAll();
            return items.length > 0 ? items[0] : null;
        }
    }

    public StorageModel[] listRecords() {
        synchronized (DB_LOCK) {
            return database.queryByType(StorageModel.TYPE_LOCAL);
        }
    }

    public StorageModel findByKey(String path) {
        synchronized (DB_LOCK) {
            return database.findByMp4(path);
        }
    }

    public void removeByKey(String path) {
        synchronized (database) {
            database.updateCreatedAt(path);
        }
    }

    public StorageModel[] listPublished() {
        synchronized (DB_LOCK) {
            return database.queryByType(StorageModel.TYPE_CLOUD);
        }
    }

    // Rounds to whole seconds, then splits them: 65000 ms gives "01:05", and 3725400 ms gives 3725
    // s, which prints as "1:02:05". Hours appear only when non-zero.
    public String formatDuration(long duration) {
        final long seconds = Math.round(duration / 1000f);
        long s = seconds % 60;
        long m = (seconds % 3600L) / 60;
        long h = (seconds / 3600L);
        if (h <= 0) {
            return String.format(Locale.CHINA, "%02d:%02d", m, s);
        }
        return String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
    }

    // Inner class, so it holds its `VideoStorage` until it finishes. Parameters are the video path
    // and the type as decimal text.
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        /**
         * Tries up to five frames at 0, 0.5, 1, 1.5 and 2 seconds (`getFrameAtTime` uses
         * microseconds), and keeps the first one that is not null.
         */
        private static final int MAX_FRAMES = 5;
        private static final int FRAME_INTERVAL_US = 500000;

        @Override
        protected Void doInBackground(String... videoPaths) {
            // parse duration and first frame thumbnail
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String path = videoPaths[0];
                retriever.setDataSource(path);

                // TYPE_SCREEN 使用设置中的时长，不从视频中获取
                int type = Integer.parseInt(videoPaths[1]);
                long duration;
                // Screen recordings take their length from the settings, in seconds times 1000.
                // They are stored as `TYPE_LOCAL`, so `listRecords` includes them.
                if (type == StorageModel.TYPE_SCREEN) {
                    duration = RecordSettings.getDuration() * 1000L;
                    type = 0;
                } else {
                    // If the duration metadata is missing, parsing throws. The exception is caught
                    // below, and no row is written.
                    duration = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                }

                // A zero or negative duration writes no row at all.
                if (duration <= 0) {
                    return null;
                }
                Bitmap thumbnail = null;
                for (int i = 0; i < MAX_FRAMES; ++i) {
                    Bitmap frame = retriever.getFrameAtTime(
                            i * FRAME_INTERVAL_US, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (frame != null) {
                        thumbnail = frame;
                        break;
                    }
                }

                saveThumbnail(path, duration, type, thumbnail);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        // make a record regardless of the fail of thumbnail.
        private void saveThumbnail(String video, long duration, int type, @Nullable Bitmap thumbnail) {
            // An empty string is stored as the thumbnail when no frame was found.
            String thumbPath = "";
            if (thumbnail != null) {
                try {
                    // `String.replace` swaps every ".mp4" in the path; "a.mp4" becomes
                    // "a-thumbnail.jpg".
                    thumbPath = video.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File fio = new File(thumbPath);
                    FileOutputStream fos = new FileOutputStream(fio);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    RecordHelper.logger.v("write thumbnail {0} success", thumbPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The row is inserted even without a thumbnail, under the current user's uid, and with
            // a fresh timestamp key.
            StorageModel newModel = new StorageModel(video, thumbPath, duration, type,
                    SdkProvider.getInstance().getUser().uid);
            VideoStorage.this.insert(newModel);
        }
    }
}
