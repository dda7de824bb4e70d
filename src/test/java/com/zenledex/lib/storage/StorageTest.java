/*
 * Robolectric tests for persistence. AppStorage values and saved air cleaners must survive
 * releasing and regenerating the singleton, and SessionManager must clear only its own cookie
 * file. Column fragments must build a working table. The district table's add, duplicate check,
 * update, reopen after close and delete are also covered. release() runs after each test, so every
 * test starts by generating its own AppStorage instance.
 */
package com.zenledex.lib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenledex.lib.http.SessionManager;

import java.util.ArrayList;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.storage.AppDatabase;
import kr.alrazo.app.airpurifier.storage.AppStorage;
import kr.alrazo.app.airpurifier.storage.District;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        AppStorage.releaseInstance();
    }

    @Test
    public void valuesOutliveTheInstanceAndNullRemovesThem() {
        AppStorage storage = AppStorage.generateInstance(context);
        // Before anything is saved, there is no MAC address and the filter alert time is 0.
        assertNull(storage.getLastControlledAirCleanerMacAddress());
        assertEquals(0L, storage.getAlertTimeByFilter());
        // The app id is read before the release to show that it stays the same afterwards.
        String appId = storage.getAppId();
        storage.setLastControlledAirCleanerMacAddress("aabbccddee01");
        storage.setAlertTimeByFilter(1234567890123L);
        AirCleaner airCleaner = new AirCleaner();
        airCleaner.setDeviceMacAddress("aabbccddee01");
        airCleaner.setBrokerUser("broker-user");
        airCleaner.setBrokerPassword("broker-password");
        storage.addAirCleaner(airCleaner);

        // Releasing and regenerating drops the in-memory instance, so the reads below come from
        // what was persisted.
        AppStorage.releaseInstance();
        storage = AppStorage.generateInstance(context);
        assertEquals(appId, storage.getAppId());
        assertEquals("aabbccddee01", storage.getLastControlledAirCleanerMacAddress());
        assertEquals(1234567890123L, storage.getAlertTimeByFilter());
        // the broker login comes back as it was saved
        assertEquals("broker-user", storage.getAirCleanerByMacAddress("aabbccddee01").getBrokerUser());
        assertEquals("broker-password", storage.getAirCleanerByMacAddress("aabbccddee01").getBrokerPassword());

        // Null must remove the value, not store text, so the getter falls back to null.
        storage.setLastControlledAirCleanerMacAddress(null);
        assertNull(storage.getLastControlledAirCleanerMacAddress());
    }

    @Test
    public void clearEmptiesOnlyItsOwnFile() {
        AppStorage storage = AppStorage.generateInstance(context);
        storage.setLastControlledAirCleanerMacAddress("aabbccddee01");
        // Opens the file under the name where the test expects SessionManager to keep cookies,
        // built from the package name.
        Storage cookies = new Storage(context, "CookieStorage-" + context.getPackageName());
        cookies.set("https://app-server.example:4000/a", "id=1");

        // clearAllSession must wipe that file and leave AppStorage's own value in place.
        new SessionManager(context).clearAllSession();

        assertNull(cookies.get("https://app-server.example:4000/a", null));
        assertEquals("aabbccddee01", storage.getLastControlledAirCleanerMacAddress());
    }

    @Test
    public void columnsMakeATableWithAutoincrementKeyAndTextDefault() {
        // A null path gives an in-memory database, which is discarded on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The three columns must yield an autoincrement integer key, a column that defaults to "no
        // name", and a plain text column.
        db.execSQL("create table t (" + new Column("_id", Column.INTEGER, 1, true, false, false, true)
                .getCoulmnQueryForCreateTable() + ", " + new Column("_name", 1, "no name").getCoulmnQueryForCreateTable()
                + ", " + new Column("_note", Column.TEXT, 1, false).getCoulmnQueryForCreateTable() + ")");
        // SQLite cannot insert a row with no columns, so the nullColumnHack sets _note to NULL
        // explicitly. The keys 1 and then 2 come from the autoincrement column.
        assertEquals(1, db.insert("t", "_note", new ContentValues()));
        assertEquals(2, db.insert("t", "_note", new ContentValues()));
        Cursor cursor = db.rawQuery("select _name from t where _id = 2", null);
        assertTrue(cursor.moveToFirst());
        // The default fills _name because neither insert supplied a value for it.
        assertEquals("no name", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void databaseCreatesItsTableAndServesRowsAfterClose() {
        AppStorage storage = AppStorage.generateInstance(context);
        long id = storage.addDistrict("Seoul", "Jongno-gu", "Sajik-dong", 60, 127, 37.57, 126.97, "Jongno");
        assertTrue(id > 0);
        // The same sido, sgg and umd are refused with -1 even though every other field differs, so
        // those three names decide what counts as a duplicate.
        assertEquals(-1, storage.addDistrict("Seoul", "Jongno-gu", "Sajik-dong", 1, 1, 0, 0, "x"));
        assertTrue(storage.isAddedDistrict("Seoul", "Jongno-gu", "Sajik-dong"));

        District district = storage.getDistrict(id);
        assertEquals("Jongno", district.station);
        assertEquals(127, district.ny);
        district.station = "Gwanghwamun";
        // Only the station changes; true reports that the row was written.
        assertTrue(storage.updateDistrict(district));

        // AppStorage closes the database, which stays in use for the next instance
        AppStorage.releaseInstance();
        storage = AppStorage.generateInstance(context);
        // The changed station must be read back after the database is reopened.
        assertEquals("Gwanghwamun", storage.getDistrict(id).station);
        ArrayList<String> sidos = storage.getSidoList();
        // One district gives one sido entry.
        assertEquals(1, sidos.size());

        assertTrue(storage.deleteDistrict(id));
        // A second delete of the same id reports false because no row matches any more.
        assertFalse(storage.deleteDistrict(id));
        // Once the only row is gone, getAllDistricts returns null, not an empty list.
        assertNull(AppDatabase.getInstance().getAllDistricts());
    }
}
