/*
 * Describes the schema of one versioned table of air cleaner devices: an autoincrement row id, a
 * non-null device id and an optional device name. Every version-taking method returns the version
 * 1 columns and creation query whatever version is asked. The table name and drop query do use the
 * given version, and onUpgrade does nothing.
 */
package kr.alrazo.app.airpurifier.storage;

import android.database.sqlite.SQLiteDatabase;

import com.zenledex.lib.storage.Column;
import com.zenledex.lib.storage.IDbTable;

import java.util.ArrayList;

public class AirCleanerDeviceTable extends IDbTable {
	
	public static final String TABLE_NAME = "AirCleanerDeviceTable";
	public static final int TABLE_VERSION = 1;
	
	// database columns
	public static final String DATABASE_ID = "_id";
	public static final String DEVICE_ID= "_deviceId"; 
	public static final String DEVICE_NAME = "_deviceName";

	// statement to create table query
	public final String CREATE_TABLE_VER_1 = "create table if not exists "
			+ getTableName(1) + " (" 
			+ DATABASE_ID + " integer primary key autoincrement, "
			+ DEVICE_ID + " text not null, "
			+ DEVICE_NAME + " text" 
			+ " );";  
	
	/**
	 * Version 1 column descriptions, filled once by the static block in the same order as the
	 * creation query.
	 */
	public static final ArrayList<Column> mColumns_V1 = new ArrayList<Column>();

	// static initializer
	static {
		mColumns_V1.add(new Column(DATABASE_ID, Column.INTEGER, 1, true, false, false, true));
		mColumns_V1.add(new Column(DEVICE_ID, Column.TEXT, 1, true));
		mColumns_V1.add(new Column(DEVICE_NAME, Column.TEXT, 1, false));
	}

	@Override
	public ArrayList<Column> getColumns() {
		return mColumns_V1;
	}

	@Override
	public ArrayList<Column> getColumns(int ver) {
		return mColumns_V1;
	}

	@Override
	public String getTableName() {
		return getTableName(TABLE_VERSION);
	}
	
	@Override
	public String getTableName(int ver) {
		return TABLE_NAME + "_v" + ver;
	}

	@Override
	public String getTableCreationQuery(int ver) {
		return CREATE_TABLE_VER_1;
	}

	@Override
	public String getTableDropQuery(int ver) {
		return "drop table if exists " + getTableName(ver);
	}

	@Override
	public String getTableCreationQuery() {
		return getTableCreationQuery(TABLE_VERSION);
	}

	@Override
	public String getTableDropQuery() {
		return getTableDropQuery(TABLE_VERSION);
	}

	@Override
	public int getVersion() {
		return TABLE_VERSION;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int prevVersion) {
	}
}
