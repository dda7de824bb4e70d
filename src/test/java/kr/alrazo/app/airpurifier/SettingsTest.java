/*
 * Tests the settings screen of a registered air cleaner, plus the bar gauge used for the filter.
 * openSettings registers the device on the app server under this app's id, stores it as the last
 * controlled cleaner, starts the app, and waits until the home screen is connected before opening
 * settings. The record it gets is kept in a static field for later assertions. The tests cover
 * showing, renaming and sharing, deleting one cleaner after another until the register menu
 * returns, and changing the device's network through its access point. The gauge test draws a
 * BarGauge on a Robolectric canvas and reads the recorded lines.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;


import kr.alrazo.app.airpurifier.chart.BarGauge;
import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AirCleanerDevice;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    /**
     * Set by openSettings; every test that reads it calls openSettings first.
     */
    private static AppServer.Record record;

    @After
    public void release() {
        Screens.close();
    }

    /** Stores the stand-in device as registered, opens the app on its home, connected, and opens its settings. */
    private static AppActivity openSettings() {
        // The app id matches the ANDROID_ID that Screens.start sets, so the record belongs to this
        // app.
        record = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        // Stored under the device's dsn, with the record's share code and its utk as access token,
        // and made the last controlled cleaner, so the app opens its home.
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", record.sc, record.utk);
        AppActivity activity = Screens.start().get();
        // The measure mode button being enabled is taken as the sign that the app has reached the
        // device.
        await(() -> activity.findViewById(R.id.home_mode_measure) != null
                && activity.findViewById(R.id.home_mode_measure).isEnabled(), 15);
        click(activity, R.id.home_setting);
        await(() -> activity.findViewById(R.id.settings_change_ap) != null, 10);
        return activity;
    }


    private static View root(AppActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Checks for a toast first, since Screens.toast dereferences the latest one and fails when
     * none has been shown.
     */
    private static String toastOrNull() {
        return ShadowToast.getLatestToast() == null ? null : Screens.toast();
    }

    @Test
    public void settingsShowTheAirCleanerRenameItAndSendItsShareCode() {
        FarEnds.device().setControl("23", 2000); // 75 % of the power filter's life left
        FarEnds.device().setControl("24", 600);  // 80 % of the motor filter's
        AppActivity activity = openSettings();
        assertEquals("Living room", text(root(activity), R.id.settings_name));
        assertEquals(record.sc, text(root(activity), R.id.settings_share_code));
        // Only the power filter's 75 % is shown, not the motor filter's 80 %.
        assertEquals("75%", text(root(activity), R.id.settings_filter_performance));

        click(activity, R.id.settings_change_name);
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText("B");
        dialog.findViewById(R.id.input_done).performClick();
        Screens.idle(0.2);
        assertEquals(activity.getString(R.string.message_please_check_input_name), Screens.toast());
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Bedroom");
        dialog.findViewById(R.id.input_done).performClick();
        Screens.idle(0.2);
        assertEquals("Bedroom", text(root(activity), R.id.settings_name));

        click(activity, R.id.settings_share_code_copy);
        // The started intent is a chooser wrapping an ACTION_SEND of plain text that carries the
        // share code.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(record.sc, send.getStringExtra(Intent.EXTRA_TEXT));

        // settings built without an air cleaner go back to the screen before them
        activity.setViewHolder(10, null);
        assertEquals("Bedroom", text(root(activity), R.id.settings_name));

        // the new name is in storage: a fresh start reads it
        Screens.close();
        // close released the storage instance, so generateInstance builds a new one that reads
        // what was saved.
        AirCleaner stored = AppStorage.generateInstance(RuntimeEnvironment.getApplication())
                .getAirCleanerByMacAddress(FarEnds.device().dsn());
        assertEquals("Bedroom", stored.getDeviceName());
    }

    /** The filter gauge's bar starts at its lower bound: 75 on 50..100 fills it to the middle. */
    @Test
    public void filterGaugeBarStartsAtItsLowerBound() {
        BarGauge gauge = new BarGauge(RuntimeEnvironment.getApplication());
        // With bounds 50 to 100, a value of 75 lies (75 - 50) / (100 - 50) = 0.5 of the way, so
        // the bar should end midway between the two ticks; a bar starting at zero would end at
        // 0.75.
        gauge.setBound(50, 100);
        gauge.setGaugeValue(75);
        gauge.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 300, 60);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        // the bar's sections, then a tick at each of the 2 indexes and the baseline
        ShadowCanvas drawn = shadowOf(canvas);
        // The last three lines are the two ticks and the baseline, so ticks indexes the first tick
        // and the line just before it is the bar's last section.
        int ticks = drawn.getLinePaintHistoryCount() - 3;
        float middle = (drawn.getDrawnLine(ticks).startX + drawn.getDrawnLine(ticks + 1).startX) / 2;
        // The bar's end must lie within half a pixel of the midpoint between the ticks.
        assertEquals(middle, drawn.getDrawnLine(ticks - 1).stopX, 0.5f);
    }

    @Test
    public void deletingAnAirCleanerOpensTheNextOneThenTheRegisterMenu() {
        // A second cleaner is stored first, and openSettings then makes the device the last
        // controlled one, so Kitchen is what remains after the device is deleted.
        Screens.storeAirCleaner("aabbccddee02", "Kitchen", "SC2222", "token2");
        AppActivity activity = openSettings();

        click(activity, R.id.settings_deletion);
        click(activity, R.id.alert_dialog_positive);
        await(() -> activity.findViewById(R.id.home_air_cleaner_name) != null, 10);
        assertEquals("Kitchen", text(root(activity), R.id.home_air_cleaner_name));
        assertNull(AppStorage.getInstance().getAirCleanerByMacAddress(FarEnds.device().dsn()));

        // the last one: nothing answers for it, its settings know no filter, and deleting it leaves the register menu
        click(activity, R.id.home_setting);
        await(() -> activity.findViewById(R.id.settings_deletion) != null, 10);
        // No state has arrived for Kitchen, so its filter reads as no information.
        assertEquals(activity.getString(R.string.label_no_information), text(root(activity), R.id.settings_filter_performance));
        click(activity, R.id.settings_deletion);
        click(activity, R.id.alert_dialog_positive);
        // With no cleaner left, the app returns to the register menu and storage is empty.
        await(() -> activity.findViewById(R.id.register_by_directly) != null, 10);
        assertTrue(AppStorage.getInstance().getAirCleaners().isEmpty());
    }

    /** The phone joins a Wi-Fi network, as the system reports it. */
    private static void joinWifi() {
        // Only the application's connectivity service is set and only the connectivity broadcast
        // is sent; no SSID is given.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void changeNetworkProvisionsTheDeviceThroughItsAccessPoint() {
        AirCleanerDevice device = FarEnds.device();
        AppActivity activity = openSettings();
        click(activity, R.id.settings_change_ap);
        click(activity, R.id.register_step_handle_cleaner_next);
        assertNotNull(activity.findViewById(R.id.register_step_connecting_wifi_setting));

        // the user joins the air cleaner's access point in the phone's Wi-Fi settings
        joinWifi();
        await(() -> activity.findViewById(R.id.register_step_input_network_ap_ssid) != null, 10);
        click(activity, R.id.register_step_input_network_ap_ssid);
        LinearLayout networks = Screens.dialog().findViewById(R.id.wifi_selection_dialog_item_container);
        // (the dialog asks the access point for its list while the step's own request may still be
        // on its way, so the list can come twice)
        await(() -> networks.getChildCount() >= 3, 10);
        // The network is picked by name, since the list's order and repeats are not fixed.
        for (int i = 0; i < networks.getChildCount(); i++) {
            if ("HomeNetwork".equals(text(networks.getChildAt(i), R.id.wifi_name))) {
                networks.getChildAt(i).performClick();
                break;
            }
        }
        Screens.idle(0.2);
        assertEquals("HomeNetwork", text(root(activity), R.id.register_step_input_network_ap_ssid));
        ((EditText) activity.findViewById(R.id.register_step_input_network_ap_password)).setText("secret 123");
        click(activity, R.id.register_step_input_network_next);

        // Provisioning is judged finished by the completion toast, then checked on the device.
        await(() -> activity.getString(R.string.message_changing_ap_complete).equals(toastOrNull()), 15);
        assertEquals("HomeNetwork", device.provisionedSsid());
        assertEquals("secret 123", device.provisionedPassword());
        assertEquals(true, device.isProvisionEnded());
        // After the change completes, the app returns to the settings screen.
        await(() -> activity.findViewById(R.id.settings_change_ap) != null, 10);
    }
}
