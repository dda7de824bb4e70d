/*
 * Keeps one process-wide database holding a table of districts. Each district has three name
 * levels (sido, sgg, umd), two grid numbers, coordinates and an air station name. generateInstance
 * must run with a context before getInstance returns anything but null. Private helpers build
 * cursors with raw SQL. The public getters turn those cursors into District objects or string
 * lists, close the cursor they opened, and return null rather than an empty list when nothing
 * matches. Writes go through the base class's insert, update, delete and execQuery, with inserts
 * wrapped in a transaction.
 */
package kr.alrazo.app.airpurifier.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenledex.lib.storage.IDbTable;
import com.zenledex.lib.storage.StorageDatabase;
import com.zenledex.lib.util.Trace;

import java.util.ArrayList;

public final class AppDatabase extends StorageDatabase {

	/**
	 * Stays null until generateInstance first runs.
	 */
	private static AppDatabase INSTANCE = null;
	private static final String DATABASE_NAME = "AppDatabase.db";
	private static final int DATABASE_VERSION = 1;
	
	private DistrictTable mDistrictTable;
	private AirCleanerDeviceTable mAirCleanerDeviceTable;
	
	public static AppDatabase getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Creates the instance on the first call only; later calls ignore their context and return the
	 * same object.
	 */
	public static AppDatabase generateInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new AppDatabase(context);
		}
		
		return INSTANCE;
	}
	
	private AppDatabase(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}
	
	@Override
	public void createTableInstance() {
		mDistrictTable = new DistrictTable();
	}
	
	/**
	 * The district table object created in createTableInstance is the only table handed to the
	 * base class here.
	 */
	@Override
	public IDbTable[] getTables() {
		IDbTable[] tables = {mDistrictTable};
		return tables;
	}
	
	@Override
	public String getDatabaseName() {
		return DATABASE_NAME;
	}

	private Cursor getAllDistrictsCursor() {
		return rawQuery("select * from " + mDistrictTable.getTableName(), null);
	}
	
	/**
	 * The id is a long, so concatenating it yields a numeric literal; the string filters below use
	 * ? bind arguments instead.
	 */
	private Cursor getDistrictCursor(long id) {
		return rawQuery("select * from " + mDistrictTable.getTableName() + " where _id = " + id, null);
	}
	
	private Cursor getSidoCursor() {
		return rawQuery("select distinct _sido from " + mDistrictTable.getTableName(), null);
	}
	
	/**
	 * String.valueOf on a null argument binds the text "null", which matches only rows holding
	 * that literal text, not SQL NULL.
	 */
	private Cursor getSggCursor(String sido) {
		return rawQuery("select distinct _sgg from " + mDistrictTable.getTableName() + " where _sido = ?",
				new String[] { String.valueOf(sido) });
	}
	
	private Cursor getUmdCursor(String sido, String sgg) {
		return rawQuery("select distinct _umd from " + mDistrictTable.getTableName()
				+ " where _sido = ? and _sgg = ?", new String[] { String.valueOf(sido), String.valueOf(sgg) });
	}
	
	/**
	 * Same rows as getAllDistrictsCursor but ordered by ascending id, which fixes the order of
	 * getAllDistricts.
	 */
	private Cursor getAllDistrictCursor() {
		return rawQuery("select * from " + mDistrictTable.getTableName() + " order by _id asc", null);
	}
	
	/**
	 * Reads the row the cursor already points at and does not move the cursor, so the caller must
	 * position it first. Returns null for a null or empty cursor or when any of the nine columns
	 * is missing, and never closes the cursor.
	 */
	public District buildDistrict(Cursor cursor) {
		Trace.d("cursor:" + cursor);
		
		if (cursor == null || cursor.getCount() < 1) {
			return null;
		}
		
		District district = null;
		int idIndex = cursor.getColumnIndex("_id");
		int sidoIndex = cursor.getColumnIndex("_sido");
		int sggIndex = cursor.getColumnIndex("_sgg");
		int umdIndex = cursor.getColumnIndex("_umd");
		int nxIndex = cursor.getColumnIndex("_nx");
		int nyIndex = cursor.getColumnIndex("_ny");
		int latIndex = cursor.getColumnIndex("_lat");
		int lngIndex = cursor.getColumnIndex("_lng");
		int stationIndex = cursor.getColumnIndex("_airStation");
		
		// getColumnIndex gives -1 for an absent column, so a cursor lacking any one field, such as
		// a distinct single-column query, yields null.
		if (idIndex != -1 
				&& sidoIndex != -1
				&& sggIndex != -1
				&& umdIndex != -1
				&& nxIndex != -1
				&& nyIndex != -1
				&& latIndex != -1
				&& lngIndex != -1
				&& stationIndex != -1) {
			
			district = new District();
			district.databaseId = cursor.getInt(idIndex);
			district.sido = cursor.getString(sidoIndex);
			district.sgg = cursor.getString(sggIndex);
			district.umd = cursor.getString(umdIndex);
			district.nx = cursor.getInt(nxIndex);
			district.ny = cursor.getInt(nyIndex);
			district.lat = cursor.getDouble(latIndex);
			district.lng = cursor.getDouble(lngIndex);
			district.station = cursor.getString(stationIndex);
		}

		return district;
	}
	
	/**
	 * Moves to the first row itself and collects every row into a new list; the cursor is left
	 * open for the caller to close.
	 */
	public ArrayList<District> buildDistrictList(Cursor cursor) {
		Trace.d("cursor:" + cursor);
		
		if (cursor == null || cursor.getCount() < 1 
				|| !cursor.moveToFirst()) {
			return null;
		}
		
		ArrayList<District> list = null;
		int idIndex = cursor.getColumnIndex("_id");
		int sidoIndex = cursor.getColumnIndex("_sido");
		int sggIndex = cursor.getColumnIndex("_sgg");
		int umdIndex = cursor.getColumnIndex("_umd");
		int nxIndex = cursor.getColumnIndex("_nx");
		int nyIndex = cursor.getColumnIndex("_ny");
		int latIndex = cursor.getColumnIndex("_lat");
		int lngIndex = cursor.getColumnIndex("_lng");
		int stationIndex = cursor.getColumnIndex("_airStation");
		
		if (idIndex != -1 
				&& sidoIndex != -1
				&& sggIndex != -1
				&& umdIndex != -1
				&& nxIndex != -1
				&& nyIndex != -1
				&& latIndex != -1
				&& lngIndex != -1
				&& stationIndex != -1) {

			list = new ArrayList<District>();

			do {
				District district = new District();
				district.databaseId = cursor.getInt(idIndex);
				district.sido = cursor.getString(sidoIndex);
				district.sgg = cursor.getString(sggIndex);
				district.umd = cursor.getString(umdIndex);
				district.nx = cursor.getInt(nxIndex);
				district.ny = cursor.getInt(nyIndex);
				district.lat = cursor.getDouble(latIndex);
				district.lng = cursor.getDouble(lngIndex);
				district.station = cursor.getString(stationIndex);
				list.add(district);
			} while (cursor.moveToNext());

		}

		return list;
	}
	
	/**
	 * Positions the cursor on its expected single row before delegating, then closes it; an
	 * unknown id gives null.
	 */
	public District getDistrict(long id) {
		Cursor cursor = getDistrictCursor(id);
		
		if (cursor != null) {
			
			District district = null;
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				district = buildDistrict(cursor);
			}
			
			cursor.close();
			return district;
		}
		
		return null;
	}

	/**
	 * Districts come back in ascending id order, or null when the table is empty; the cursor is
	 * closed after the list is built.
	 */
	public ArrayList<District> getAllDistricts() {
		Cursor cursor = getAllDistrictCursor();
		
		if (cursor != null) {
			ArrayList<District> list = buildDistrictList(cursor);
			cursor.close();
			return list;
		}
		
		return null;
	}

	/**
	 * Lists each distinct sido once in cursor order, or returns null when the table is empty or
	 * the column is absent.
	 */
	public ArrayList<String> getSidoList() {
		Cursor cursor = getSidoCursor();
		
		if (cursor != null) {			
			int sidoIndex = -1;
			ArrayList<String> list = null;
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				sidoIndex = cursor.getColumnIndex("_sido");
				
				if (sidoIndex != -1) {
					list = new ArrayList<String>();
					do {
						list.add(cursor.getString(sidoIndex));
					} while (cursor.moveToNext());
				}
			}
			
			cursor.close();
			return list;
		}
		
		return null;
	}

	public ArrayList<String> getSggList(String sido) {
		Cursor cursor = getSggCursor(sido);
		
		if (cursor != null) {			
			int sggIndex = -1;
			ArrayList<String> list = null;
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				sggIndex = cursor.getColumnIndex("_sgg");
				
				if (sggIndex != -1) {
					list = new ArrayList<String>();
					do {
						list.add(cursor.getString(sggIndex));
					} while (cursor.moveToNext());
				}
			}
			
			cursor.close();
			return list;
		}
		
		return null;
	}

	/**
	 * Same pattern as getSggList, narrowed to one sido and sgg pair, returning each distinct umd
	 * under that pair.
	 */
	public ArrayList<String> getUmdList(String sido, String sgg) {
		Cursor cursor = getUmdCursor(sido, sgg);
		
		if (cursor != null) {			
			int umdIndex = -1;
			ArrayList<String> list = null;
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				umdIndex = cursor.getColumnIndex("_umd");
				
				if (umdIndex != -1) {
					list = new ArrayList<String>();
					do {
						list.add(cursor.getString(umdIndex));
					} while (cursor.moveToNext());
				}
			}
			
			cursor.close();
			return list;
		}
		
		return null;
	}
	
	/**
	 * True when at least one row matches all three names; a null name is bound as the text "null"
	 * via String.valueOf.
	 */
	public boolean isAddedDistrict(String sido, String sgg, String umd) {
		Cursor cursor = rawQuery("select * from " + mDistrictTable.getTableName()
				+ " where _sido = ? and _sgg = ? and _umd = ?",
				new String[] { String.valueOf(sido), String.valueOf(sgg), String.valueOf(umd) });
		
		boolean isAdded = false;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isAdded = true;				
			}
			
			cursor.close();
		}
		
		return isAdded;
	}
	
	/**
	 * Inserts one row from loose values and returns what insert returned, which the code treats as
	 * a failure when it is -1.
	 */
	public long addDistrict(String sido, String sgg, String umd, int nx, int ny, 
			double lat, double lng, String station) {		
		ContentValues values = new ContentValues();
		values.put("_sido", sido);
		values.put("_sgg", sgg);
		values.put("_umd", umd);
		values.put("_nx", nx);
		values.put("_ny", ny);
		values.put("_lat", lat);
		values.put("_lng", lng);
		values.put("_airStation", station);

		long id = -1;
		beginTransaction();
		
		id =  insert(mDistrictTable.getTableName(), null, values);
		
		// setTransactionSuccessful runs whatever insert returned, so a failure shows only through
		// the -1 id and the trace message.
		setTransactionSuccessful();
		endTransaction();
		
		if(id == -1) {
			Trace.d("Add failed. database transaction failed.");
		}
		
		return id;
	}
	
	/**
	 * Same insert as above, but the values come from District.getContentValues; a null district
	 * returns -1 without touching the database.
	 */
	public long addDistrict(District district) {
		if (district == null) {
			Trace.d("Add failed. district is null.");
			return -1;
		}
		
		long id = -1;
		beginTransaction();
		
		id =  insert(mDistrictTable.getTableName(), null, district.getContentValues());
		
		setTransactionSuccessful();
		endTransaction();
		
		if(id == -1) {
			Trace.d("Add failed. database transaction failed.");
		}
		
		return id;
	}
	
	/**
	 * Matches the row by the district's databaseId and returns true only when update returns a
	 * positive value; the local named id holds that value, not a row id.
	 */
	public boolean updateDistrict(District district) {
		if(district == null) {
			return false;
		}
		
		int id = update(mDistrictTable.getTableName(), district.getContentValues(), "_id=" + district.databaseId, null);
		Trace.d("id:" + id);
		return id > 0 ? true : false;
	}
	
	/**
	 * Clears the whole table and returns whatever execQuery reports.
	 */
	public boolean deleteAllDistrict() {
		return execQuery("delete from " + mDistrictTable.getTableName());
	}
	
	/**
	 * True when delete reports at least one removed row for that id.
	 */
	public boolean deleteDistrict(long id) {
		Trace.d("databaseId:" + id);
		return delete(mDistrictTable.getTableName(), "_id=" + id, null) > 0;
	}
	
	/**
	 * Removes every district under the sido at once; deleteSgg and deleteUmd narrow the same
	 * delete to two and three names.
	 */
	public boolean deleteSido(String sido) {
		Trace.d("sido:" + sido);
		String whereClause = "_sido = ?";
		return delete(mDistrictTable.getTableName(), whereClause, new String[] { String.valueOf(sido) }) > 0;
	}
	
	public boolean deleteSgg(String sido, String sgg) {
		Trace.d("sido:" + sido + ", sgg:" + sgg);
		String whereClause = "_sido = ? and _sgg = ?";
		return delete(mDistrictTable.getTableName(), whereClause,
				new String[] { String.valueOf(sido), String.valueOf(sgg) }) > 0;
	}
	
	public boolean deleteUmd(String sido, String sgg, String umd) {
		Trace.d("sido:" + sido + ", sgg:" + sgg + ", umd:" + umd);
		String whereClause = "_sido = ? and _sgg = ? and _umd = ?";
		return delete(mDistrictTable.getTableName(), whereClause,
				new String[] { String.valueOf(sido), String.valueOf(sgg), String.valueOf(umd) }) > 0;
	}
}
