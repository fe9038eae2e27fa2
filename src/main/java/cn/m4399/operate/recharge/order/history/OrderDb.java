package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * OrderDb based on SQLite, which performs database related operations
 *
 * <p>The main operations: create database file, query for records, new record to the database,
 * update the status of the records in the database, and delete the record
 */
class OrderDb {
    private final File dbFile;
    private final String tableName;
    /**
     * Kept in milliseconds as an int, so the limit on hours comes from OrderHistory's conversion.
     */
    private final int expireMillis;
    private final String insertSql;
    private final String selectSql;
    private final String orderBySql;
    private final boolean ready;

    /**
     * A fair lock, but it guards only the opening of each connection, not the queries or writes
     * that follow.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    OrderDb(String dbName, String tableName, int expireMillis) {
        this.tableName = tableName;
        this.expireMillis = expireMillis;
        // Nineteen placeholders, one per column of createTableSql, in the same order; toValues
        // must match this order. "OR IGNORE" means a second insert with the same payId is silently
        // dropped and doesn't overwrite the row.
        insertSql =
                "INSERT OR IGNORE INTO " + this.tableName + " VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + this.tableName;
        orderBySql = "ORDER BY createAt DESC";
        dbFile = openDatabaseFile(dbName);
        boolean canInit;
        try {
            canInit = (dbFile != null) && prepareTable();
        } catch (SQLException e) {
            PayDispatch.LOGGER.v("Init database error: " + e.getMessage());
            canInit = false;
        }
        // When false, every query returns an empty array and every write does nothing, with no
        // other error given.
        ready = canInit;
    }

    /**
     * Creates the table if it is missing, otherwise removes the expired records.
     *
     * @return true if the database could be opened for writing
     */
    private boolean prepareTable() throws SQLException {
        boolean result = false;
        SQLiteDatabase db = openForWrite();
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            // The table name is pasted into the SQL string, so a game uid holding a quote would
            // break this query.
            Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name from " + "sqlite_master" +
                    " WHERE tbl_name = '" + tableName + "'", null);
            final String sql = createTableSql();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Expiry is checked only once, when the table is opened. createAt is stored as
                    // VARCHAR, so this compares against a number kept as text; older rows are
                    // dropped.
                    int removed = db.delete(tableName, "createAt<?",
                            new String[]{String.valueOf(System.currentTimeMillis() -
                                    expireMillis)});
                    PayDispatch.LOGGER.v("Remove {0} expired items", removed);
                } else {
                    db.execSQL(sql);
                }
                cursor.close();
            } else {
                db.execSQL(sql);
            }
            db.close();
            result = true;
        }
        return result;
    }

    private String createTableSql() {
        return "CREATE TABLE " + tableName + " " + "(" +
                "userId" + " " + "VARCHAR(32)" + ", " +
                "userName" + " " + "VARCHAR(64)" + ", " +
                "serverId" + " " + "VARCHAR(8)" + ", " +
                "gameName" + " " + "VARCHAR" + ", " +
                "gameUnion" + " " + "VARCHAR(16)" + ", " +
                "money" + " " + "INTEGER" + ", " +
                "commodity" + " " + "VARCHAR" + ", " +
                "mark" + " " + "VARCHAR(32)" + ", " +
                "passThrough" + " " + "VARCHAR" + ", " +
                "supportExcess" + " " + "INTEGER" + ", " +
                "channelId" + " " + "VARCHAR(8)" + ", " +
                "payable" + " " + "INTEGER" + ", " +
                "payId" + " " + "VARCHAR(32) PRIMARY KEY" + ", " +
                "couponId" + " " + "VARCHAR" + ", " +
                "couponName" + " " + "VARCHAR" + ", " +
                "couponAmount" + " " + "INTEGER" + ", " +
                "createAt" + " " + "VARCHAR(64)" + ", " +
                "status" + " " + "INTEGER" + ", " +
                "deliverState" + " " + "INTEGER" + ")";
    }

    /**
     * Read the stored data from the database.
     *
     * @return the matching records, or a 0-length array if there are none or the database is not
     * ready
     */
    private OrderDbModel[] queryModels(String sql, String... args) {
        OrderDbModel[] results = new OrderDbModel[0];
        SQLiteDatabase db = openForRead();
        if (ready && db != null && db.isOpen()) {
            // sql comes right after the SELECT and before ORDER BY, so callers pass a WHERE clause
            // or an empty string.
            Cursor cursor = db.rawQuery(selectSql + " " + sql + " " + orderBySql, args);
            PayDispatch.LOGGER.v("Query Model: {0}", selectSql + " " + sql + " " + orderBySql);
            if (cursor != null) {
                results = new OrderDbModel[cursor.getCount()];
                // The array is sized from getCount, so the loop fills every slot exactly once.
                for (int i = 0; cursor.moveToNext(); ++i) {
                    results[i] = OrderDbModel.fromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }
        return results;
    }

    private File openDatabaseFile(String dbName) {
        File dbDir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        // A missing directory that can't be created leaves dbFile null and ready false.
        if (!dbDir.exists() && !dbDir.mkdirs()) {
            return null;
        }
        File dbFile = new File(dbDir.getAbsoluteFile() + File.separator + dbName);
        if (!dbFile.exists()) {
            try {
                if (!dbFile.createNewFile()) {
                    dbFile = null;
                }
            } catch (IOException e) {
                PayDispatch.LOGGER.v(e.getMessage());
                dbFile = null;
            }
        }
        return dbFile;
    }

    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;
        try {
            // The lock is released as soon as the database is opened, so two threads may still use
            // separate connections to the file at the same time.
            readLock.lock();
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            PayDispatch.LOGGER.e("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;
        try {
            writeLock.lock();
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            PayDispatch.LOGGER.e("Open database error: {0}", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * Store data in a database pay record
     *
     * @param model The model should be saved
     */
    void insert(OrderDbModel model) {
        SQLiteDatabase db = openForWrite();
        if (ready && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toValues());
                PayDispatch.LOGGER.d("Add a new OrderDbModel {0} in {1}: ", model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Delete the records from the database according to payId.
     *
     * @param payId Order's payId
     */
    void deleteByPayId(String payId) {
        SQLiteDatabase db = openForWrite();
        if (ready && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                PayDispatch.LOGGER.v("Delete an OrderDbModel: " + payId);
                db.delete(tableName, "payId=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    OrderDbModel[] getAll() {
        return queryModels("");
    }

    OrderDbModel[] getPending() {
        // Pending orders are those with status 2 or 3; unfinished ones are those with status 2 or
        // 0.
        return queryModels("WHERE (status=2 OR status=3)");
    }

    OrderDbModel[] getUnfinished() {
        return queryModels("WHERE (status=2 OR status=0)");
    }

    /**
     * Query the payment record data in the database according to mark.
     *
     * @return return database data. If the database is empty, return the default 0-length array
     */
    OrderDbModel[] queryByMark(String mark) {
        // A null mark becomes the string "null" here, so it matches no NULL column.
        return queryModels("WHERE mark=?", String.valueOf(mark));
    }

    /**
     * Query the payment record data in the database according to the status.
     *
     * @return return database data. If the database is empty, return the default 0-length array
     */
    OrderDbModel[] queryByStatus(int status) {
        // Status is an int, so appending it straight into the SQL can't inject text.
        return queryModels("WHERE status=" + status);
    }

    /**
     * Update the status of the payment record .
     *
     * @param payId         Order's payId
     * @param status        Order's status
     * @param deliverStatus The order's deliver state
     */
    void updateStatus(String payId, int status, int deliverStatus) {
        SQLiteDatabase db = openForWrite();
        if (ready && db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("deliverState", deliverStatus);
            db.beginTransaction();
            try {
                PayDispatch.LOGGER.v("Update OrderDbModel in {0}: {1}, {2}", tableName, payId, status);
                // A payId with no matching row updates nothing and raises no error.
                db.update(tableName, values, "payId=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }
}
