/*
 * Describes one recorded video row: paths, owner uid, duration in milliseconds, timestamps, kind
 * and publish flag. New instances come from the public constructor, while `fromCursor` reads
 * stored rows by column name and `toValues` flattens a model for writing. The `COLUMN_*` names are
 * the link between the two directions.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public class StorageModel implements BaseColumns {
    /**
     * Kinds of record. `TYPE_SCREEN` is never stored: `ThumbnailTask` turns it into `TYPE_LOCAL`.
     */
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_CLOUD = 1;
    public static final int TYPE_SCREEN = 2;

    /**
     * Database column names. `fromCursor` looks each one up by name, so a missing column gives
     * index -1.
     */
    static final String COLUMN_KEY = "key";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_UID = "uid";
    static final String COLUMN_MP4 = "mp4";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_CREATED_AT = "createdAt";
    static final String COLUMN_UPDATED_AT = "updatedAt";
    static final String COLUMN_THUMBNAIL = "thumbnail";
    static final String COLUMN_ORIGIN = "origin";
    static final String COLUMN_PUBLISHED = "published";

    String key;
    String videoPath;
    String uid;
    long duration;
    long createdAt;
    long updatedAt;
    String thumbnailPath;
    String origin;
    // 0: local, 1: cloud, 2: screen
    int type = TYPE_LOCAL;
    // 0: private, 1: publish yet
    int published;

    /**
     * Used only by `fromCursor`, which fills every field itself.
     */
    private StorageModel() {
    }

    /**
     * The key and origin are both the creation time in milliseconds as text; a clock of 1234 ms
     * gives "1234". Two models created in the same millisecond share a key.
     */
    public StorageModel(String path, String snapshot, long duration, int type, String uid) {
        this.uid = uid;
        this.videoPath = path;
        this.duration = duration;
        this.thumbnailPath = snapshot;

        long currentTime = System.currentTimeMillis();
        createdAt = currentTime;
        updatedAt = currentTime;
        published = 0;
        this.type = type;

        origin = String.valueOf(currentTime);
        key = origin;
    }

    /**
     * Reads the current cursor row only. The caller positions and closes the cursor.
     */
    static StorageModel fromCursor(Cursor cursor) {
        StorageModel item = new StorageModel();

        item.key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
        item.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        item.uid = cursor.getString(cursor.getColumnIndex(COLUMN_UID));
        item.videoPath = cursor.getString(cursor.getColumnIndex(COLUMN_MP4));
        item.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION));
        item.thumbnailPath = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
        item.createdAt = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));
        item.updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        item.published = cursor.getInt(cursor.getColumnIndex(COLUMN_PUBLISHED));
        item.origin = cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN));

        return item;
    }

    /**
     * Values are positional, in the order key, type, uid, mp4, duration, thumbnail, createdAt,
     * updatedAt, published, origin, so any column list paired with them must use the same order.
     */
    Object[] toValues() {
        return new Object[]{
                key, type, uid, videoPath, duration, thumbnailPath, createdAt, updatedAt, published, origin
        };
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + videoPath + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnailPath + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }
}
