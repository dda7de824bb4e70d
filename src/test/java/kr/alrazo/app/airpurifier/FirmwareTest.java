/*
 * Drives the settings screen's firmware update against the FarEnds device and content server. In
 * one run the update succeeds and the version moves from 100 to 101; in the other the firmware
 * download is set to fail. openSettings does the shared setup: it registers and stores the device,
 * starts the home, and opens settings once cleaner mode is enabled. It returns when the update
 * button shows. toastOrNull lets the toast checks poll until a toast exists.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    /**
     * Both tests click the update button first, so this wait ends when the button is visible
     * rather than when the screen opens.
     */
    private static AppActivity openSettings() {
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", record.sc, record.utk);
        AppActivity activity = Screens.start().get();
        await(() -> activity.findViewById(R.id.home_mode_cleaner).isEnabled(), 15);
        click(activity, R.id.home_setting);
        await(() -> activity.findViewById(R.id.settings_firmware_update).getVisibility() == View.VISIBLE, 10);
        return activity;
    }

    @Test
    public void settingsOfferTheLatestFirmwareAndTheUpdateEndsOnIt() {
        AppActivity activity = openSettings();
        View root = activity.getWindow().getDecorView();
        // The installed version is shown as the version mark followed by the device's firmware
        // number, 100 before any update.
        assertEquals(activity.getString(R.string.label_version_mark) + "100", text(root, R.id.settings_firmware_version));

        click(activity, R.id.settings_firmware_update);
        // The dialog fills format_new_version with 101, the number the device should end on.
        assertEquals(String.format(activity.getString(R.string.format_new_version), 101), text(Screens.dialog().getWindow().getDecorView(), R.id.firmware_new_version));
        click(activity, R.id.firmware_update);

        // The completed toast is the signal that the update has finished, and the checks below
        // rely on it.
        await(() -> activity.getString(R.string.message_updating_completed).equals(toastOrNull()), 15);
        // After success the device reports 101, the label follows it, and the update button is
        // hidden.
        assertEquals(101, FarEnds.device().firmware());
        assertEquals(activity.getString(R.string.label_version_mark) + "101", text(root, R.id.settings_firmware_version));
        assertEquals(View.GONE, activity.findViewById(R.id.settings_firmware_update).getVisibility());
    }

    @Test
    public void failedDownloadEndsWithTheFailedToastAndTheOldVersion() {
        // The failing download is set before settings open, so the whole update runs against it.
        FarEnds.content().setFirmwareDown(true);
        AppActivity activity = openSettings();
        click(activity, R.id.settings_firmware_update);
        click(activity, R.id.firmware_update);

        await(() -> activity.getString(R.string.message_updating_failed).equals(toastOrNull()), 15);
        // On failure the dialog is closed, the device keeps 100 and the update button stays
        // visible.
        assertFalse(Screens.dialog().isShowing());
        assertEquals(100, FarEnds.device().firmware());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_firmware_update).getVisibility());
    }

    /**
     * Turns a NullPointerException from Screens.toast into null, so a poll that finds no toast
     * yields false instead of an error.
     */
    private static String toastOrNull() {
        try {
            return Screens.toast();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
