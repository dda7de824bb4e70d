/*
 * Base for an app database whose subclass supplies the table objects. The SQLiteOpenHelper built
 * in the constructor runs each table's creation query when the file is first made, and passes the
 * upgrade call to each table when the version rises. Every data method goes through
 * getWritableDatabase(), which opens the file lazily, so after close() the next call opens it
 * again. Transactions need beginTransaction, then setTransactionSuccessful, then endTransaction,
 * on the same thread.
 */
package com.zenledex.lib.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite file whose tables the subclass names. The tables are created with the database, and
 * the database is opened again on the next use after close().
 */
public abstract class StorageDatabase {
    private SQLiteOpenHelper mHelper;

    protected StorageDatabase(Context context, String name, int version) {
        // Runs before the helper exists and from the superclass constructor, so the subclass must
        // build its tables here, before its own field initializers have run. onCreate and
        // onUpgrade later read those tables through getTables().
        createTableInstance();
        mHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (IDbTable table : getTables()) {
                    db.execSQL(table.getTableCreationQuery());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (IDbTable table : getTables()) {
                    // Only the new version is passed on, so each table must decide what to change
                    // from that number alone.
                    table.onUpgrade(db, newVersion);
                }
            }
        };
    }

    public abstract void createTableInstance();

    public abstract IDbTable[] getTables();

    public String getDatabaseName() {
        return mHelper.getDatabaseName();
    }

    private SQLiteDatabase getDatabase() {
        // The helper caches the opened database, so repeated calls share one connection until
        // close().
        return mHelper.getWritableDatabase();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    public boolean execQuery(String sql) {
        // An SQL error becomes false plus a printed stack trace instead of an exception; other
        // exceptions still propagate.
        try {
            getDatabase().execSQL(sql);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    public void close() {
        mHelper.close();
    }
}
