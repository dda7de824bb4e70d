/*
 * Keeps app settings under string keys through the inherited get/set, holds the registered air
 * cleaners in memory and passes district queries through to AppDatabase. The constructor parses
 * the cleaner list once from a JSON string saved under "airCleaners". Every add, update or delete
 * changes that in-memory list and then rewrites the whole list as JSON. generateInstance must run
 * with a Context before getInstance returns anything but null. releaseInstance closes the database
 * and drops the singleton, so the next generateInstance builds a new one and reloads from storage.
 */
package kr.alrazo.app.airpurifier.storage;

import android.content.Context;

import com.zenledex.lib.storage.Storage;
import com.zenledex.lib.util.Trace;

import java.util.ArrayList;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppUtil;
import kr.alrazo.app.airpurifier.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStorage extends Storage {
	private static final String STORAGE_PREF_NAME = "AppStorage";

	public static final String TAG = AppStorage.class.getSimpleName();
	
	/**
	 * Shared singleton; it is null before generateInstance and after releaseInstance.
	 */
	private static AppStorage INSTANCE = null;

	public static AppStorage getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the first call's Context is used; later calls return the existing instance unchanged.
	 */
	public static AppStorage generateInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new AppStorage(context);
		}

		return INSTANCE;
	}

	public static void releaseInstance() {
		if (INSTANCE != null) {
			INSTANCE.close();
			INSTANCE = null;
		}
	}

	private static final String KEY_APP_ID = "appId";
	private static final String KEY_AIR_CLEANERS = "airCleaners";
	private static final String KEY_CONTROLLED_AIR_MAC = "lastControlledAirMac";
	private static final String KEY_ALERT_TIME_FILTER_CHANGE = "alertTimeFilter";
	private static final String KEY_ALERT_TIME_VENTILATION = "alertTimeVentilation";

	/**
	 * The district methods call mDatabase directly, and mDatabase is only created when this flag
	 * is true.
	 */
	private static final boolean USE_STORAGE_DATABASE = true;
	private AppDatabase mDatabase;
	/**
	 * In-memory copy of the stored cleaners; null when nothing is stored or the stored JSON failed
	 * to parse, so every reader checks for null.
	 */
	private ArrayList<AirCleaner> mAirCleaners;
	
	private AppStorage(Context context) {
		super(context, STORAGE_PREF_NAME);
		
		if(USE_STORAGE_DATABASE){
			mDatabase = AppDatabase.generateInstance(context);
		}
		
		// Loaded once here; later changes go to this list first and are then written back, never
		// re-read.
		mAirCleaners = loadAirCleaners();
	}
	
	public void close(){
		if(mDatabase != null){
			mDatabase.close();
		}
	}
	
	public String getAppId(){
		String appId = get(KEY_APP_ID, null);
		// The first call finds nothing stored, takes the Android ID and saves it, so later calls
		// return the saved value.
		if(appId == null){
			appId = AppUtil.getAndroidId(getContext());
			set(KEY_APP_ID, appId);
		}
		return appId;
	}
	
	/**
	 * Case-insensitive, so "Room" and "room" count as the same name.
	 */
	public boolean isExistAirCleanerName(String name){
		if(name != null && mAirCleaners != null){
			for(int i=0; i<mAirCleaners.size(); ++i){
				if(name.equalsIgnoreCase(mAirCleaners.get(i).getDeviceName())){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A MAC that is already registered keeps its current name; otherwise the loop counts up from 1
	 * until a free name is found, adding the number only from 2 on. If the base name and "base 2"
	 * are both taken, the loop tries base, then "base 2", then "base 3" and returns "base 3".
	 */
	public String generateAirCleanerName(String macAddress){
		if(macAddress != null){
			AirCleaner airCleaner = getAirCleanerByMacAddress(macAddress);
			if(airCleaner != null){
				return airCleaner.getDeviceName();
			}
		}
		
		String startString = getContext().getString(R.string.alrazo_air_cleaner_name);
		String defaultString = startString;
		int number = 1;
		boolean exist;
		do{
			if(number > 1){
				defaultString = startString + " " + number;
			}else{
				defaultString = startString;
			}
			exist = isExistAirCleanerName(defaultString);
			
			Trace.d("name:" + defaultString + " exist:" + exist);
			++number;
		}while(exist);
		
		return defaultString;
	}
	
	/**
	 * Returns null when the key is missing or the JSON fails to parse, even halfway through, and
	 * an empty list when the array has no entries. Entries that AirCleaner.from turns into null
	 * are skipped.
	 */
	private ArrayList<AirCleaner> loadAirCleaners(){
		ArrayList<AirCleaner> airCleaners = null;
		String jsonString = get(KEY_AIR_CLEANERS, null);
		Trace.d("jsonString:" + jsonString);
		if(jsonString != null){
			try {
				airCleaners = new ArrayList<AirCleaner>();
				
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONArray jsonArray = jsonObject.getJSONArray(KEY_AIR_CLEANERS);
				if(jsonArray != null && jsonArray.length() > 0){
					for(int i=0; i<jsonArray.length(); ++i){
						JSONObject jsonAirCleaner = jsonArray.getJSONObject(i);
						AirCleaner airCleaner = AirCleaner.from(jsonAirCleaner);
						if(airCleaner != null){
							airCleaners.add(airCleaner);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				airCleaners = null;
			}
		}
		return airCleaners;
	}
	
	/**
	 * Uses the format loadAirCleaners reads: an object whose "airCleaners" field holds the array,
	 * saved under that same key. A null or empty list clears the key instead, and the next load
	 * then gives a null list.
	 */
	private void writeAirCleaners(ArrayList<AirCleaner> airCleaners){
		Trace.d("airCleaners:" + airCleaners);
		if(airCleaners != null && airCleaners.size() > 0){
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for(AirCleaner airCleaner : airCleaners){
				JSONObject airCleanersObject = airCleaner.toJSONObject();
				if(airCleanersObject != null){
					jsonArray.put(airCleanersObject);
				}
			}
			try {
				jsonObject.put(KEY_AIR_CLEANERS, jsonArray);
				set(KEY_AIR_CLEANERS, jsonObject.toString());
				Trace.d("writing:" + jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			Trace.d("clear");
			set(KEY_AIR_CLEANERS, null);
		}
	}

	/**
	 * False both when the list is null and when it is empty.
	 */
	public boolean hasAirCleaners(){
		Trace.d("mAirCleaners:" + mAirCleaners);
		return (mAirCleaners != null && mAirCleaners.size() > 0);
	}
	
	/**
	 * Returns the live list itself, so a caller's changes show up here but are saved only when one
	 * of the mutating methods next writes the list.
	 */
	public ArrayList<AirCleaner> getAirCleaners(){
		Trace.d("mAirCleaners:" + mAirCleaners);
		return mAirCleaners;
	}
	
	/**
	 * Returns the first entry whose MAC matches, or null when either the MAC or the list is null.
	 */
	public AirCleaner getAirCleanerByMacAddress(String macAddress){
		if(macAddress != null && mAirCleaners != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalMacAddress(macAddress)){
					return airCleaner;
				}
			}
		}
		return null;
	}
	
	public AirCleaner getAirCleanerByShareCode(String shareCode){
		if(shareCode != null && mAirCleaners != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalSharecode(shareCode)){
					return airCleaner;
				}
			}
		}
		return null;
	}
	
	public boolean isAddedAirCleaner(String macAddress){
		if(macAddress != null && mAirCleaners != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalMacAddress(macAddress)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds or replaces by MAC: a stored entry with the same MAC takes the new values through
	 * copy() and stays the same object, otherwise the new object is appended. Returns false only
	 * for a null argument.
	 */
	public boolean addAirCleaner(AirCleaner airCleaner){
		Trace.d("airCleaner:" + airCleaner);
		if(airCleaner == null){
			return false;
		}
		
		if(mAirCleaners != null){
			for(int i=0; i<mAirCleaners.size(); ++i){
				AirCleaner stored = mAirCleaners.get(i);
				if(stored.equalMacAddress(airCleaner.getDeviceMacAddress())){
					stored.copy(airCleaner);
					writeAirCleaners(mAirCleaners);
					return true;
				}
			}
		}else{
			// Covers the case where nothing was stored, so the first add creates the list.
			mAirCleaners = new ArrayList<AirCleaner>();
		}
		
		mAirCleaners.add(airCleaner);
		writeAirCleaners(mAirCleaners);
		
		return true;
	}
	
	/**
	 * Does nothing if any argument is null or no MAC matches. Only the first match changes, and
	 * the list is written once.
	 */
	public void updateAirCleanerShareCode(String macAddress, String shareCode, String accessToken){
		Trace.d("macAddress:" + macAddress + ", shareCode:" + shareCode);
		if(mAirCleaners != null && macAddress != null && shareCode != null && accessToken != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalMacAddress(macAddress)){
					airCleaner.setDeviceShareCode(shareCode);
					airCleaner.setAccessToken(accessToken);
					writeAirCleaners(mAirCleaners);
					break;
				}
			}
		}
	}
	
	public void updateAirCleanerName(String macAddress, String name){
		Trace.d("macAddress:" + macAddress + ", name:" + name);
		if(mAirCleaners != null && macAddress != null && name != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalMacAddress(macAddress)){
					airCleaner.setDeviceName(name);
					Trace.d("name changed to :" + name);
					writeAirCleaners(mAirCleaners);
					break;
				}
			}
		}
	}
	
	public void updateAirCleanerModel(String macAddress, String model){
		if(mAirCleaners != null && macAddress != null && model != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalMacAddress(macAddress)){
					airCleaner.setProductModel(model);
					writeAirCleaners(mAirCleaners);
					break;
				}
			}
		}
	}

	/**
	 * All four region strings must be non-null; if any is null, nothing changes.
	 */
	public void updateAirCleanerRegion(String macAddress, String regionId, String regionSido, String regionSgg, String regionUmd){
		if(mAirCleaners != null && macAddress != null && regionId != null && regionSido != null && regionSgg != null && regionUmd != null){
			for(AirCleaner airCleaner : mAirCleaners){
				if(airCleaner.equalMacAddress(macAddress)){
					airCleaner.setRegionId(regionId);
					airCleaner.setRegionSido(regionSido);
					airCleaner.setRegionSgg(regionSgg);
					airCleaner.setRegionUmd(regionUmd);
					writeAirCleaners(mAirCleaners);
					break;
				}
			}
		}
	}
	
	public void deleteAirCleaner(AirCleaner airCleaner){
		Trace.d("airCleaner:" + airCleaner);
		if(airCleaner != null){
			deleteAirCleanerByMacAddress(airCleaner.getDeviceMacAddress());
		}
	}
	
	public void deleteAirCleanerByMacAddress(String macAddress){
		Trace.d("macAddress:" + macAddress);
		if(macAddress != null && mAirCleaners != null){
			// The break right after remove(i) keeps the loop from stepping over shifted indices.
			// It also means only the first match is deleted.
			for(int i=0; i<mAirCleaners.size(); ++i){
				AirCleaner airCleaner = mAirCleaners.get(i);
				if(airCleaner.equalMacAddress(macAddress)){
					Trace.d("removed");
					mAirCleaners.remove(i);
					// If this removed the last entry, the stored key is cleared, but mAirCleaners
					// stays an empty list rather than null.
					writeAirCleaners(mAirCleaners);
					break;
				}
			}
		}
	}
	
	/**
	 * Matches the share code the same way as getAirCleanerByShareCode and removes only the first
	 * such entry.
	 */
	public void deleteAirCleanerByShareCode(String shareCode){
		Trace.d("shareCode:" + shareCode);
		if(shareCode != null && mAirCleaners != null){
			for(int i=0; i<mAirCleaners.size(); ++i){
				AirCleaner airCleaner = mAirCleaners.get(i);
				if(airCleaner.equalSharecode(shareCode)){
					Trace.d("removed");
					mAirCleaners.remove(i);
					writeAirCleaners(mAirCleaners);
					break;
				}
			}
		}
	}
	
	/**
	 * Null until a MAC has been set.
	 */
	public String getLastControlledAirCleanerMacAddress(){
		return get(KEY_CONTROLLED_AIR_MAC, null);
	}
	
	public void setLastControlledAirCleanerMacAddress(String macAddress){
		set(KEY_CONTROLLED_AIR_MAC, macAddress);
	}
	
	/**
	 * Gives 0 when no time has been saved yet.
	 */
	public long getAlertTimeByFilter() {
		return get(KEY_ALERT_TIME_FILTER_CHANGE, 0L);
	}
	
	public void setAlertTimeByFilter(long timeMillis) {
		set(KEY_ALERT_TIME_FILTER_CHANGE, timeMillis);
	}
	
	public long getAlertTimeByVentilation() {
		return get(KEY_ALERT_TIME_VENTILATION, 0L);
	}
	
	public void setAlertTimeByVentilation(long timeMillis) {
		set(KEY_ALERT_TIME_VENTILATION, timeMillis);
	}
	
	/***************************************************************************************************************
	 * District database control
	 ***************************************************************************************************************/
	public District getDistrict(long districtId) {
		return mDatabase.getDistrict(districtId);
	}
	
	public ArrayList<District> getAllDistricts() {
		return mDatabase.getAllDistricts();
	}
	
	/**
	 * The district methods below pass straight through to AppDatabase with no checks of their own.
	 */
	public boolean isAddedDistrict(String sido, String sgg, String umd){
		return mDatabase.isAddedDistrict(sido, sgg, umd);
	}
	
	public long addDistrict(District district) {
		return mDatabase.addDistrict(district);
	}
	
	public long addDistrict(String sido, String sgg, String umd, int nx, int ny,
							double lat, double lng, String airStationName) {
		return mDatabase.addDistrict(sido, sgg, umd, nx, ny, lat, lng, airStationName);
	}
	
	public ArrayList<String> getSidoList() {
		return mDatabase.getSidoList();
	}
	
	public ArrayList<String> getSggList(String sido) {
		return mDatabase.getSggList(sido);
	}
	
	public ArrayList<String> getUmdList(String sido, String sgg) {
		return mDatabase.getUmdList(sido, sgg);
	}
	
	public boolean updateDistrict(District district) {
		return mDatabase.updateDistrict(district);
	}
	
	public boolean deleteAllDistrict() {
		return mDatabase.deleteAllDistrict();
	}
	
	public boolean deleteDistrict(long districtId) {
		return mDatabase.deleteDistrict(districtId);
	}
	
	public boolean deleteSido(String sido) {
		Trace.d("sido:" + sido);
		return mDatabase.deleteSido(sido);
	}
	
	public boolean deleteSgg(String sido, String sgg) {
		Trace.d("sido:" + sido + ", sgg:" + sgg);
		return mDatabase.deleteSgg(sido, sgg);
	}
	
	public boolean deleteUmd(String sido, String sgg, String umd) {
		Trace.d("sido:" + sido + ", sgg:" + sgg + ", umd:" + umd);
		return mDatabase.deleteUmd(sido, sgg, umd);
	}
}
