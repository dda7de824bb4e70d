/*
 * Holds one district row. getContentValues() maps every field except databaseId to its column, so
 * the map can feed an insert or an update without touching the key.
 */
package kr.alrazo.app.airpurifier.storage;

import android.content.ContentValues;

/**
 * One row of DistrictTable.
 */
public class District {
	public long databaseId;
	public String sido;
	public String sgg;
	public String umd;
	public int nx;
	public int ny;
	public double lat;
	public double lng;
	public String station;

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(DistrictTable.SIDO, sido);
		values.put(DistrictTable.SGG, sgg);
		values.put(DistrictTable.UMD, umd);
		values.put(DistrictTable.GRID_NX, nx);
		values.put(DistrictTable.GRID_NY, ny);
		values.put(DistrictTable.GPS_LAT, lat);
		values.put(DistrictTable.GPS_LNG, lng);
		// A null station is stored as an empty string, not as SQL NULL.
		values.put(DistrictTable.AIR_STATION, station == null ? "" : station);
		return values;
	}
}
