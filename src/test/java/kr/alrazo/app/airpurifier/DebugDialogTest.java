/*
 * Checks that the home screen's debug button opens a dialog showing details of the app and of the
 * FarEnds device, and that tapping its message copies the text. The device is registered with the
 * FarEnds app server and stored as an air cleaner before the activity starts. Screens.close runs
 * after each test to release what was started.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    @Test
    public void debugDialogShowsTheAppsAndTheDevicesDebugInformation() {
        // Registration returns the sc and utk values that storeAirCleaner saves with the name. The
        // app id given here is the one the dialog later shows as App Id.
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", record.sc, record.utk);
        AppActivity activity = Screens.start().get();
        // Waiting for the cleaner mode button to be enabled keeps the debug click from running
        // before the home has a device state.
        await(() -> activity.findViewById(R.id.home_mode_cleaner).isEnabled(), 15);

        click(activity, R.id.home_debug);
        View dialog = Screens.dialog().getWindow().getDecorView();
        assertEquals("Debug", text(dialog, R.id.alert_dialog_title));
        // the device's part comes from its answer to command 13
        await(() -> text(dialog, R.id.alert_dialog_message).contains("topic : " + FarEnds.device().frameTopic()), 10);
        // contains on the list needs the exact frame string, here the compact form with no spaces.
        assertTrue(FarEnds.device().received().contains("{\"1\":13}"));
        String message = text(dialog, R.id.alert_dialog_message);
        // Each entry is matched together with its trailing newline, so an entry cannot pass by
        // matching only the start of a longer value.
        for (String line : new String[]{"App Version : 1.0.0", "App Mqtt Client Id : " + activity.getMqttClientId(),
                "App Id : a1b2c3d4e5f60718", "name : Living room", "mac : " + FarEnds.device().dsn(),
                "ip : 127.0.0.1", "host : Connected"}) {
            // The whole message is passed as the failure text, so a miss prints everything the
            // dialog showed.
            assertTrue(message, message.contains(line + "\n"));
        }

        // a tap on the text copies it
        dialog.findViewById(R.id.alert_dialog_message).performClick();
        // The idle lets the copy and its toast run before the toast text is read.
        Screens.idle(1);
        assertEquals(activity.getString(R.string.message_debug_is_copied), Screens.toast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the start of the clip is checked: it must begin with the version line, which is
        // also the dialog's first line.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("App Version : 1.0.0\n"));
    }
}
