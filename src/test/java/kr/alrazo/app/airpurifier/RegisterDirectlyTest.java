/*
 * Tests registering an air cleaner directly through its own access point, driving the real
 * AppActivity step by step. joinWifi makes the phone join or leave a network by setting
 * Robolectric's Wi-Fi and connectivity services and sending the two network broadcasts.
 * registerUpToDone walks from the register menu through joining the access point, choosing a
 * network and password, provisioning, returning to the home network, and registering with the app
 * server, checking the device and server along the way. The two tests then finish the done step,
 * either with a name and a renewed share code or with a blank name.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.idle;
import static kr.alrazo.app.airpurifier.Screens.text;
import static kr.alrazo.app.airpurifier.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

import kr.alrazo.app.airpurifier.storage.AppStorage;
import kr.alrazo.app.airpurifier.view.RegisterStepHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class RegisterDirectlyTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    /** The phone joins a Wi-Fi network (or, with ssid null, drops it) and the system tells the app. */
    private static void joinWifi(AppActivity activity, String ssid) {
        // A dropped network is reported as disconnected Wi-Fi with no active network, and a joined
        // one as connected.
        NetworkInfo info = ssid == null
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Android reports SSIDs in double quotes, and UNKNOWN_SSID when none is joined, so the app
        // sees what a phone would give.
        shadowOf(wifiInfo).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : "\"" + ssid + "\"");
        // The same state goes on the services reached through both the activity and the
        // application, so whichever context the app asks sees the change.
        for (Context context : new Context[] {activity, RuntimeEnvironment.getApplication()}) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            shadowOf(wifi).setConnectionInfo(wifiInfo);
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ssid == null ? null : info);
        }
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Half a second of app time lets the receivers run before the caller checks the screen.
        idle(0.5);
    }

    /** Walks the register steps up to the done step: device AP, network and password, back home, registration, first state. */
    private static AppActivity registerUpToDone() {
        // The device offers two networks with signal levels; MyHome at -50 is stronger than
        // GuestWifi at -80.
        FarEnds.device().setNetworks(Arrays.asList(new Object[] {"GuestWifi", -80}, new Object[] {"MyHome", -50}));
        AppActivity activity = Screens.start().get();
        click(activity, R.id.register_by_directly);
        click(activity, R.id.register_step_handle_cleaner_next);
        assertNotNull(activity.findViewById(R.id.register_step_connecting_wifi_setting));

        // the user joins the air cleaner's access point in the phone's Wi-Fi settings
        joinWifi(activity, RegisterStepHolder.PROVISION_AP_NAME);
        await(() -> activity.findViewById(R.id.register_step_input_network_root) != null, 10);
        // the password option unticked, then the access point lost and joined again: the step comes back ticked
        click(activity, R.id.register_step_input_network_use_password);
        assertFalse(((CheckBox) activity.findViewById(R.id.register_step_input_network_use_password_checkbox)).isChecked());
        joinWifi(activity, null);
        await(() -> activity.findViewById(R.id.register_step_connecting_wifi_setting) != null, 10);
        joinWifi(activity, RegisterStepHolder.PROVISION_AP_NAME);
        await(() -> activity.findViewById(R.id.register_step_input_network_root) != null, 10);
        assertTrue(((CheckBox) activity.findViewById(R.id.register_step_input_network_use_password_checkbox)).isChecked());
        View next = activity.findViewById(R.id.register_step_input_network_next);
        // With the password option ticked, next stays disabled until a network is chosen and a
        // password is typed.
        assertFalse(next.isEnabled());

        click(activity, R.id.register_step_input_network_ap_ssid);
        LinearLayout list = Screens.dialog().findViewById(R.id.wifi_selection_dialog_item_container);
        await(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.wifi_name).equals("MyHome"), 10); // strongest first
        list.getChildAt(0).performClick();
        idle(0.5);
        assertEquals("MyHome", text(activity.getWindow().getDecorView(), R.id.register_step_input_network_ap_ssid));
        ((EditText) activity.findViewById(R.id.register_step_input_network_ap_password)).setText("secret pw");
        assertTrue(next.isEnabled());
        click(activity, R.id.register_step_input_network_next);

        // the device takes the network, ends provisioning; the app sends the phone back to its usual network
        await(() -> FarEnds.device().isProvisionEnded(), 15);
        assertEquals("MyHome", FarEnds.device().provisionedSsid());
        assertEquals("secret pw", FarEnds.device().provisionedPassword());
        // The device must also have received the MQTT broker host and port from AppSettings, both
        // compared as strings.
        assertEquals(AppSettings.MQTT_SERVER_HOST(), FarEnds.device().brokerUrl());
        assertEquals(String.valueOf(AppSettings.MQTT_SERVER_PORT()), FarEnds.device().brokerPort());
        idle(2.5); // the app waits 2 s after /endprovision, then leaves the access point
        // Dropping the access point and joining MyHome is the route back that lets the app reach
        // the app server again.
        joinWifi(activity, null);
        joinWifi(activity, "MyHome");

        // The done step appears only after the app has registered the device on the app server,
        // and the share code it shows must equal the server's record.
        await(() -> activity.findViewById(R.id.register_step_done_name) != null, 20);
        AppServer.Record record = FarEnds.appServer().record(FarEnds.device().mac());
        assertNotNull(record);
        assertEquals(record.sc, text(activity.getWindow().getDecorView(), R.id.register_step4_share_code));
        return activity;
    }

    @Test
    public void registersThroughTheAccessPointThenNamesAndRenewsTheShareCode() {
        AppActivity activity = registerUpToDone();
        // Read before renewal so that the later check can tell the server issued a different code.
        String firstCode = FarEnds.appServer().record(FarEnds.device().mac()).sc;

        ((EditText) activity.findViewById(R.id.register_step_done_name)).setText("Bedroom");
        // Renewal is requested first; closing then saves the typed name, so both the screen and
        // storage must hold the name and the new code.
        click(activity, R.id.register_step_done_change_share_code);
        click(activity, R.id.register_step_done_close);
        await(() -> activity.findViewById(R.id.home_air_cleaner_name) != null, 10);

        assertEquals("Bedroom", text(activity.getWindow().getDecorView(), R.id.home_air_cleaner_name));
        String newCode = FarEnds.appServer().record(FarEnds.device().mac()).sc;
        assertNotEquals(firstCode, newCode);
        AirCleaner stored = AppStorage.getInstance().getAirCleanerByMacAddress(FarEnds.device().dsn());
        assertEquals("Bedroom", stored.getDeviceName());
        assertEquals(newCode, stored.getDeviceShareCode());
    }

    @Test
    public void emptyNameOnTheDoneStepShowsItsMessage() {
        AppActivity activity = registerUpToDone();
        ((EditText) activity.findViewById(R.id.register_step_done_name)).setText("  ");
        click(activity, R.id.register_step_done_close);
        assertEquals(activity.getString(R.string.message_change_name_guide), toast());
        assertNotNull(activity.findViewById(R.id.register_step_done_name));
    }
}
