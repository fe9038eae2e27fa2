/*
 * Keeps video-record rows in an SQLite file inside the app's private "databases" directory. The
 * constructor creates the file, builds the SQL strings, creates the table when it is absent and
 * stores the outcome in ready. Every read or write then opens its own connection, returns early
 * unless ready, runs its statement and closes the connection. Reads go through queryModels, which
 * adds a condition and newest-first ordering and turns each row into a StorageModel. Writes run
 * inside a transaction.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VideoModelDao {
    /**
     * False when table creation returned false or threw; after that, queries return an empty array
     * and writes do nothing instead of throwing.
     */
    private final boolean ready;

    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;
    private final File dbFile;

    /**
     * Fair mode hands the lock out in arrival order; it guards only the openOrCreateDatabase
     * calls, with readers sharing and writers excluding each other.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    VideoModelDao(String dbName, String tableName) {
        // create db file
        dbFile = prepareDbFile(dbName);

        if (null == dbFile) {
            // Only a missing database file escapes the constructor; SQL errors during table
            // creation are caught below.
            throw new SQLException("Create database failed!");
        }

        // sql statements
        this.tableName = tableName;
        // The ten placeholders match the ten columns of buildCreateSql in order; OR IGNORE makes
        // inserting an existing key a silent no-op that leaves the stored row unchanged.
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        orderSql = "ORDER BY createdAt DESC";

        boolean dbReady;
        try {
            dbReady = createTableIfMissing();
        } catch (SQLException e) {
            e.printStackTrace();
            // The stack trace is always printed, but the logger is only called on Lollipop and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                RecordHelper.logger.e("Init database error: {0}", e.getMessage());
            }
            dbReady = false;
        }
        ready = dbReady;
    }

    private boolean createTableIfMissing() throws SQLException {
        SQLiteDatabase database = openForWrite();
        // A read-only database also counts as not ready, since writes could never succeed.
        if (null == database || !database.isOpen() || database.isReadOnly()) {
            return false;
        }

        Cursor cursor;
        // An empty result from sqlite_master means the table does not exist yet; a null cursor is
        // treated the same way and the table is created.
        cursor = database.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
                + tableName + "'", null);
        String useThisSentence = buildCreateSql();
        if (null != cursor) {
            if (cursor.getCount() <= 0) {
                database.execSQL(useThisSentence);
            }
            cursor.close();
        } else {
            database.execSQL(useThisSentence);
        }
        // The connection is not kept; each later operation opens a fresh one.
        database.close();

        return true;
    }

    private String buildCreateSql() {
        return "CREATE TABLE " + tableName + " ("
                + "key" + " VARCHAR(32) PRIMARY KEY, "
                + "type" + " INTEGER, "
                + "uid" + " VARCHAR(32), "
                + "mp4" + " VARCHAR(128), "
                + "duration" + " INTEGER, "
                + "thumbnail" + " VARCHAR(128), "
                + "createdAt" + " INTEGER, "
                + "updatedAt" + " INTEGER, "
                + "published" + " INTEGER, "
                + "origin" + " VARCHAR(32))";
    }

    private StorageModel[] queryModels(String condition) {
        // This zero-length array is what callers get when the database is not ready or cannot be
        // opened.
        StorageModel[] result = new StorageModel[0];

        SQLiteDatabase database = openForRead();
        if (!ready || null == database || !database.isOpen()) {
            return result;
        }

        Cursor cursor;
        // For queryAll the condition is empty, giving "SELECT * FROM table  ORDER BY createdAt
        // DESC".
        cursor = database.rawQuery(selectSql + " " + condition + " " + orderSql, null);
        RecordHelper.logger.v("Query Model: {0} {1} {2}", selectSql, condition, orderSql);
        if (null != cursor) {
            // The array is sized to the row count and cur advances with each moveToNext, so slots
            // fill newest first.
            result = new StorageModel[cursor.getCount()];
            for (int cur = 0; cursor.moveToNext(); ++cur) {
                result[cur] = StorageModel.fromCursor(cursor);
            }
            cursor.close();
        }
        database.close();

        return result;
    }

    private File prepareDbFile(String dbName) {
        // getDir normally creates the directory itself; mkdirs is a fallback, and a null return
        // makes the constructor throw.
        File dir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        File file = new File(dir.getAbsoluteFile() + File.separator + dbName);
        // An existing file is reused as is; a new empty file is accepted by SQLite as a fresh
        // database.
        if (!file.exists()) {
            try {
                return file.createNewFile() ? file : null;
            } catch (IOException e) {
                RecordHelper.logger.e("create file failed {0}", e.getMessage());
                return null;
            }
        }

        return file;
    }

    private SQLiteDatabase openForRead() {
        SQLiteDatabase database = null;
        readLock.lock();
        try {
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            RecordHelper.logger.e("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }

        return database;
    }

    private SQLiteDatabase openForWrite() {
        SQLiteDatabase database = null;
        writeLock.lock();
        try {
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            RecordHelper.logger.e("Open database error: {0}", e.getMessage());
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }

        return database;
    }

    StorageModel[] queryAll() {
        return queryModels("");
    }

    StorageModel findByMp4(String mp4) {
        // quotes inside the path are doubled so the literal stays intact
        String escaped = null == mp4 ? null : mp4.replace("'", "''");
        StorageModel[] models = queryModels("WHERE " + "mp4" + "='" + escaped + "'");
        // Several rows may share a path; the newest by createdAt is returned, or null when none
        // match.
        return models.length > 0 ? models[0] : null;
    }

    StorageModel[] queryByType(int type) {
        // The int is concatenated directly, so type 2 gives "WHERE type=2".
        return queryModels("WHERE " + "type" + "=" + type);
    }

    void updateCreatedAt(String mp4) {
        SQLiteDatabase db = openForWrite();
        if (!ready || null == db || !db.isOpen()) {
            return;
        }

        ContentValues updatedAt = new ContentValues();
        // Besides stamping createdAt with the current time, every row with this mp4 is reset to
        // type 0, which also moves it to the front of later queries.
        updatedAt.put("type", 0);
        updatedAt.put("createdAt", System.currentTimeMillis());

        db.beginTransaction();
        try {
            db.update(tableName, updatedAt, "mp4" + "=?", new String[]{mp4});
            // If update throws, the exception is swallowed and endTransaction rolls back because
            // success was never marked.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    void insertModel(StorageModel model) {
        SQLiteDatabase db = openForWrite();
        if (!ready || null == db || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            // toValues must yield the ten values in the table's column order.
            db.execSQL(insertSql, model.toValues());
            RecordHelper.logger.v("Add a new VideoModel {0} in TABLE {1}", model, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    void deleteModel(String key) {
        SQLiteDatabase db = openForWrite();
        if (!ready || null == db || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            RecordHelper.logger.v("Delete an VideoModel: {0}", key);
            // A key with no matching row deletes nothing and raises no error.
            db.delete(tableName, "key" + "=?", new String[]{key});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.close();
    }
}
