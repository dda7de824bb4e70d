/*
 * Defines the SQLite schema for district rows for the storage library's IDbTable: the names sido,
 * sgg and umd, the grid nx/ny, GPS lat/lng and an air station name. Only version 1 exists, so
 * every versioned getter returns the same columns and creation SQL whatever version it is given,
 * and onUpgrade does nothing.
 */
package kr.alrazo.app.airpurifier.storage;

import android.database.sqlite.SQLiteDatabase;

import com.zenledex.lib.storage.Column;
import com.zenledex.lib.storage.IDbTable;

import java.util.ArrayList;

public class DistrictTable extends IDbTable {
	
	public static final String TABLE_NAME = "DistrictTable";
	public static final int TABLE_VERSION = 1;
	
	/**
	 * The trailing comments give each column's SQL type as declared in CREATE_TABLE_VER_1.
	 */
	public static final String DATABASE_ID 	= "_id";		// Integer
	public static final String SIDO 		= "_sido";		// Text
	public static final String SGG			= "_sgg";		// Text
	public static final String UMD 			= "_umd";		// Text
	
	public static final String GRID_NX		= "_nx";		// Integer
	public static final String GRID_NY		= "_ny";		// Integer
	
	public static final String GPS_LAT		= "_lat";		// Real
	public static final String GPS_LNG		= "_lng";		// Real
	
	public static final String AIR_STATION	= "_airStation";// Text
	
	/**
	 * A single static list shared by every instance and returned for all versions.
	 */
	public static final ArrayList<Column> mColumns_V1 = new ArrayList<Column>();
	
	static {
		mColumns_V1.add(new Column(DATABASE_ID, Column.INTEGER, 1, true, false, false, true));
		mColumns_V1.add(new Column(SIDO, Column.TEXT, 1, true));
		mColumns_V1.add(new Column(SGG, Column.TEXT, 1, true));
		mColumns_V1.add(new Column(UMD, Column.TEXT, 1, true));
		mColumns_V1.add(new Column(GRID_NX, 1, 0));
		mColumns_V1.add(new Column(GRID_NY, 1, 0));
		mColumns_V1.add(new Column(GPS_LAT, 1, 0.0));
		mColumns_V1.add(new Column(GPS_LNG, 1, 0.0));
		mColumns_V1.add(new Column(AIR_STATION, Column.TEXT, 1, true));
	}
	
	@Override public ArrayList<Column> getColumns() {
		return mColumns_V1;
	}
	
	@Override public ArrayList<Column> getColumns(int version) {
		return mColumns_V1;
	}
	
	@Override public String getTableName() {
		return getTableName(TABLE_VERSION);
	}
	
	/**
	 * Adds the version as a suffix, for example "DistrictTable_v1", so tables for different
	 * versions get different names.
	 */
	@Override public String getTableName(int version) {
		return TABLE_NAME + "_v" + version;
	}
	
	/**
	 * The UNIQUE constraint on (sido, sgg, umd) makes an insert of an already stored name triple
	 * fail. The name is built through getTableName(1) when the instance is created.
	 */
	public final String CREATE_TABLE_VER_1 = "create table if not exists "
			+ getTableName(1)
			+ " (" + DATABASE_ID  	+ " integer primary key autoincrement, "
				   + SIDO		 	+ " text not null, "
				   + SGG		 	+ " text not null, "
				   + UMD		 	+ " text not null, "
				   + GRID_NX	 	+ " integer default 0, "
				   + GRID_NY	 	+ " integer default 0, "
				   + GPS_LAT	 	+ " real default 0, "
				   + GPS_LNG	 	+ " real default 0, "
				   + AIR_STATION 	+ " text not null, "
				   + "CONSTRAINT region_name UNIQUE (" + SIDO + ", " + SGG + ", " + UMD + ") "
			+ ");";
	
	@Override
	public String getTableCreationQuery(int version) {
		return CREATE_TABLE_VER_1;	
	}
	
	/**
	 * Drops the table for the version given, which may differ from the one that
	 * getTableCreationQuery returns.
	 */
	@Override
	public String getTableDropQuery(int version) {
		return "drop table if exists " + getTableName(version);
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
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion) {
		
	}
}
