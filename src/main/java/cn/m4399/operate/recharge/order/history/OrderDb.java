/*
 * Stores payment order records in a private SQLite file and answers queries over them. The
 * constructor creates the file under the app's "databases" folder and builds the fixed SQL
 * strings. It then runs prepareTable, which creates the table or drops rows older than the
 * retention window, and its outcome sets `available`. Every later insert, query, update and delete
 * checks that flag. Each operation opens its own handle through openWriteDb or openReadDb and
 * closes it before returning, so no connection is kept between calls.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.ContextHolder;
import cn.m4399.operate.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Payment Records.
 */
class OrderDb {
    // Fair read-write lock guarding the opening of the database.
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    private final File dbFile;
    private final String tableName;
    private final int retentionMillis;
    private final String insertSql;
    private final String selectSql;
    private final String orderBySql;
    /**
     * False when the table could not be prepared; every operation then opens and closes a handle
     * but does nothing else.
     */
    private final boolean available;

    /**
     * Open the order database file and prepare its table.
     *
     * @param fileName        database file name
     * @param tableName       table name
     * @param retentionMillis Orders created earlier than this many milliseconds ago are deleted.
     * @see OrderColumns for table columns in database file
     */
    OrderDb(String fileName, String tableName, int retentionMillis) {
        dbFile = resolveDbFile(fileName);
        if (null == dbFile) {
            // No instance can exist without a database file: a failed folder or file creation ends
            // construction here.
            throw new SQLException("Create database failed!");
        }
        this.tableName = tableName;
        this.retentionMillis = retentionMillis;
        // Nineteen positional placeholders, one per column in createTableSql order, so toBindArgs
        // must yield its values in that same order. OR IGNORE skips a row whose payId is already
        // stored instead of failing, so the stored order keeps its first values.
        insertSql = "INSERT OR IGNORE INTO " + this.tableName + " VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + this.tableName;
        // Appended after the WHERE fragment in queryWhere, so every query lists the newest
        // createAt first.
        orderBySql = "ORDER BY " + OrderColumns.createAt + " DESC";
        boolean available;
        try {
            // A SQLException here is logged and leaves `available` false instead of escaping the
            // constructor.
            available = prepareTable();
        } catch (SQLException e) {
            Logger.error("Init database error: " + e.getMessage());
            available = false;
        }
        this.available = available;
    }

    private String createTableSql() {
        // Because insertSql names no columns, the order of columns here is the order in which bind
        // arguments are matched.
        return "CREATE TABLE " + tableName +
                " (" + OrderColumns.userId + " VARCHAR(32), " +
                OrderColumns.userName + " VARCHAR(64), " +
                OrderColumns.serverId + " VARCHAR(8), " +
                OrderColumns.gameName + " VARCHAR, " +
                OrderColumns.gameUnion + " VARCHAR(16), " +
                OrderColumns.money + " INTEGER, " +
                OrderColumns.commodity + " VARCHAR, " +
                OrderColumns.mark + " VARCHAR(32), " +
                OrderColumns.passThrough + " VARCHAR, " +
                OrderColumns.supportExcess + " INTEGER, " +
                OrderColumns.channelId + " VARCHAR(8), " +
                OrderColumns.payable + " INTEGER, " +
                OrderColumns.payId + " VARCHAR(32) PRIMARY KEY, " +
                OrderColumns.couponId + " VARCHAR, " +
                OrderColumns.couponName + " VARCHAR, " +
                OrderColumns.couponAmount + " INTEGER, " +
                OrderColumns.createAt + " VARCHAR(64), " +
                OrderColumns.status + " INTEGER, " +
                OrderColumns.deliverState + " INTEGER" +
                ")";
    }

    private File resolveDbFile(String name) {
        File dbDir = ContextHolder.getContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dbDir.exists()) {
            if (!dbDir.mkdirs()) {
                return null; // Creating parent folder failed
            }
        }
        // Create db file.
        File dbFile = new File(dbDir.getAbsoluteFile() + File.separator + name);
        // An empty file is made ahead of time; createNewFile returning false or throwing makes
        // this return null, which the constructor turns into an exception.
        if (!dbFile.exists()) {
            try {
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.error(e.getMessage());
                return null;
            }
        }
        return dbFile;
    }

    private boolean prepareTable() throws SQLException {
        SQLiteDatabase db = openWriteDb();
        // A handle that failed to open, is closed or is read-only cannot hold the table, so the
        // database is marked unavailable.
        if (null == db || !db.isOpen() || db.isReadOnly()) {
            return false;
        }
        // Check if the table exists
        String sql = "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" +
                tableName +
                "'";
        // Any row returned means the table already exists.
        Cursor cursor = db.rawQuery(sql, null);

        String createTableSql = createTableSql();
        if (null != cursor) {
            // Table exists
            if (cursor.getCount() > 0) {
                // Drop all of the expired items
                String expiredThen = String.valueOf(System.currentTimeMillis() - retentionMillis);
                int effects = db.delete(tableName, OrderColumns.createAt + "<?",
                        new String[]{expiredThen});
                Logger.info("Remove %s expired items", effects);
            } else {
                db.execSQL(createTableSql);
            }
            cursor.close();
        } else {
            db.execSQL(createTableSql);
        }

        // Each later call reopens the file, so the handle used for setup is closed here.
        db.close();
        return true;
    }

    OrderDbModel[] queryByMark(String mark) {
        // String.valueOf turns a null mark into the text "null", which is then matched as a value.
        return queryWhere("WHERE " + OrderColumns.mark + "=?", String.valueOf(mark));
    }

    OrderDbModel[] queryPending() {
        // Rows with status 2 or 3 count as pending here.
        return queryWhere("WHERE (" + OrderColumns.status + "=2" +
                " OR " + OrderColumns.status + "=3)");
    }

    OrderDbModel[] queryAll() {
        // An empty fragment returns every row, newest first.
        return queryWhere("");
    }

    OrderDbModel[] queryUndelivered() {
        // Rows with status 2 or 0 count as undelivered here.
        return queryWhere("WHERE (" + OrderColumns.status + "=2" +
                " OR " + OrderColumns.status + "=0)");
    }

    /**
     * The write lock is held only while the handle is opened, not while it is used. An open
     * failure is logged and yields null.
     */
    private SQLiteDatabase openWriteDb() {
        writeLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return null;
    }

    void insert(OrderDbModel model) {
        SQLiteDatabase db = openWriteDb();
        if (available && db != null && db.isOpen()) {
            // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // insert back; the exception goes no further than the stack trace.
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toBindArgs());
                Logger.debug("Add a new OrderDbModel %s in %s: ", model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        } else if (db != null) {
            // Opened, but the table is unavailable: closed all the same.
            db.close();
        }
    }

    private SQLiteDatabase openReadDb() {
        readLock.lock();
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return null;
    }

    private OrderDbModel[] queryWhere(String where, String... selectionArgs) {
        // Callers get an empty array, never null, when nothing matches or the database is
        // unavailable.
        OrderDbModel[] models = {};
        SQLiteDatabase db = openReadDb();
        if (available && db != null && db.isOpen()) {
            Cursor cursor = db.rawQuery(selectSql + " " + where + " " + orderBySql, selectionArgs);
            Logger.info("Query Model: %s", selectSql + " " + where + " " + orderBySql);
            if (null != cursor) {
                int i = 0;
                // The array is sized from the cursor count, and i fills it in order.
                models = new OrderDbModel[cursor.getCount()];
                while (cursor.moveToNext()) {
                    models[i] = OrderDbModel.fromCursor(cursor);
                    i++;
                }
                cursor.close();
            }
            db.close();
        } else if (db != null) {
            db.close();
        }
        return models;
    }

    void deleteByPayId(String payId) {
        SQLiteDatabase db = openWriteDb();
        // Deletes the row whose primary key equals payId; an unknown payId deletes nothing.
        if (available && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                Logger.error("Delete an OrderDbModel: " + payId);
                db.delete(tableName, OrderColumns.payId + "=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        } else if (db != null) {
            db.close();
        }
    }

    OrderDbModel[] queryByStatus(int status) {
        // The int is written straight into the SQL text, so no selection argument is needed.
        return queryWhere("WHERE " + OrderColumns.status + "=" + status);
    }

    /**
     * Only the status and deliverState columns change; a payId with no row leaves the table as it
     * was.
     */
    void updateStatus(String payId, int status, int deliverState) {
        SQLiteDatabase db = openWriteDb();
        if (available && db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(OrderColumns.status, status);
            values.put(OrderColumns.deliverState, deliverState);
            db.beginTransaction();
            try {
                Logger.info("Update OrderDbModel in %s: %s, %s", tableName, payId, status);
                db.update(tableName, values, OrderColumns.payId + "=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        } else if (db != null) {
            db.close();
        }
    }
}
