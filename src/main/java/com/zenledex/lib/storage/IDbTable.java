/*
 * Declares what each database table class supplies: its name, version, column list, and drop and
 * create SQL, each also available for a given version. It also requires an onUpgrade hook that
 * receives the open SQLiteDatabase and a version.
 */
package com.zenledex.lib.storage;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class IDbTable {
    public abstract String getTableName();
    public abstract String getTableName(int version);
    public abstract int getVersion();
    public abstract String getTableDropQuery();
    public abstract String getTableDropQuery(int version);
    public abstract String getTableCreationQuery();
    public abstract String getTableCreationQuery(int version);
    public abstract ArrayList<Column> getColumns();
    public abstract ArrayList<Column> getColumns(int version);
    public abstract void onUpgrade(SQLiteDatabase db, int version);
}
