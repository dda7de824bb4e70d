/*
 * Checks the home screen: how it shows the state the FarEnds device reports, how it switches
 * between two stored air cleaners, and which commands the mode buttons send. startHome registers
 * and stores the device, starts the activity and waits until cleaner mode is enabled. Small
 * helpers read the image's resource id and the icons' selected state. The mode test filters the
 * frames the device received after a marked point through controlCommands. This shows that nothing
 * is sent while a confirmation dialog is open, and that the commands then follow in a fixed order.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AirCleanerDevice;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public FarEnds farEnds = new FarEnds();


    @After
    public void close() {
        Screens.close();
    }

    /** Registers the device stand-in, stores it as the air cleaner in use and waits for its home to reach it. */
    private AppActivity startHome() {
        AppServer.Record r = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", r.sc, r.utk);
        AppActivity activity = Screens.start().get();
        Screens.await(() -> activity.findViewById(R.id.home_mode_cleaner) != null && activity.findViewById(R.id.home_mode_cleaner).isEnabled(), 15);
        return activity;
    }

    private static int image(AppActivity activity) {
        // Robolectric's shadow reports the drawable resource the background was created from,
        // which is how the blue, red and none images are told apart.
        return shadowOf(activity.findViewById(R.id.air_cleaner_image).getBackground()).getCreatedFromResId();
    }

    private static boolean selected(AppActivity activity, int id) {
        return activity.findViewById(id).isSelected();
    }

    /**
     * The dialog must list exactly the two stored cleaners, and the row whose name matches is
     * clicked. A name with no row clicks nothing, so the dialog stays open and the last assertion
     * fails.
     */
    private static void choose(AppActivity activity, String name) {
        click(activity, R.id.home_air_cleaner_selection);
        LinearLayout list = Screens.dialog().findViewById(R.id.air_cleaner_selection_container);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.air_cleaner_name))) list.getChildAt(i).performClick();
        }
        Screens.idle(0.5);
        assertFalse(Screens.dialog().isShowing());
    }

    @Test
    public void homeShowsTheDeviceStateAndSwitchesAirCleaner() {
        AirCleanerDevice device = FarEnds.device();
        // Stored first so that the selection dialog has a second entry. The home still opens on
        // Living room.
        Screens.storeAirCleaner("112233445566", "Bedroom", "BEDROOM1", "token"); // no device answers for it
        AppActivity activity = startHome();
        View root = activity.getWindow().getDecorView();
        assertEquals("Living room", text(root, R.id.home_air_cleaner_name));
        // running (power on), air-quality light at grade 1: the blue image
        assertTrue(selected(activity, R.id.home_mode_cleaner_icon));
        // With its starting controls, the device shows the cleaner icon selected and the blue
        // image.
        assertEquals(R.drawable.home_air_cleaner_blue, image(activity));

        // the device turns to colour light mode (power and air measure off, red) and reports its state
        device.setControl("2", 1);
        device.setControl("22", 1);
        device.setControl("21", 3);
        // The await covers the delay between the device reporting its new state and the image
        // turning red.
        device.announce();
        Screens.await(() -> image(activity) == R.drawable.home_air_cleaner_red, 5);
        assertTrue(selected(activity, R.id.home_mode_therapy_icon));
        assertFalse(selected(activity, R.id.home_mode_cleaner_icon));

        choose(activity, "Bedroom");
        assertEquals("Bedroom", text(root, R.id.home_air_cleaner_name));
        // With no answer from Bedroom, the home shows the cannot-retrieve message, disables
        // cleaner mode and saves Bedroom's id as the last controlled cleaner.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_message_container).getVisibility());
        assertEquals(activity.getString(R.string.message_can_not_retrieve_information_from_air_cleaner), text(root, R.id.home_message));
        assertFalse(activity.findViewById(R.id.home_mode_cleaner).isEnabled());
        assertEquals("112233445566", AppStorage.getInstance().getLastControlledAirCleanerMacAddress());
        assertEquals(R.drawable.home_air_cleaner_none, image(activity)); // not the previous cleaner's red

        choose(activity, "Living room");
        assertEquals("Living room", text(root, R.id.home_air_cleaner_name));
        assertEquals(View.GONE, activity.findViewById(R.id.home_message_container).getVisibility());
        assertTrue(activity.findViewById(R.id.home_mode_therapy).isEnabled());
        // Back on Living room, its last reported state returns (therapy selected, red image)
        // without a new announce.
        assertTrue(selected(activity, R.id.home_mode_therapy_icon));
        assertEquals(R.drawable.home_air_cleaner_red, image(activity));
        assertEquals(device.dsn(), AppStorage.getInstance().getLastControlledAirCleanerMacAddress());

        // the dialog's add button leads to registering another one
        click(activity, R.id.home_air_cleaner_selection);
        click(activity, R.id.air_cleaner_selection_add_button);
        // Finding register_by_directly means the registration screen has opened.
        assertNotNull(activity.findViewById(R.id.register_by_directly));
    }

    /** The power and light commands the device received after the first n frames (the app also pings and polls). */
    private static List<String> controlCommands(AirCleanerDevice device, int n) {
        // n must not exceed the number of frames received, or subList throws. Only frames starting
        // with {"1":2, or {"1":5, with no spaces are kept. For example, with sent = 12 only the
        // thirteenth frame onward is looked at.
        List<String> received = device.received();
        received.subList(0, n).clear();
        received.removeIf(frame -> !frame.startsWith("{\"1\":2,") && !frame.startsWith("{\"1\":5,"));
        return received;
    }

    @Test
    public void modesStartFromIdleAndSwitchingAsksFirst() {
        AirCleanerDevice device = FarEnds.device();
        // idle: power and air measure off, air-quality light
        device.setControl("2", 1);
        device.setControl("22", 1);
        AppActivity activity = startHome();
        // With power and measuring off, the home is idle and shows the none image.
        assertEquals(R.drawable.home_air_cleaner_none, image(activity));

        click(activity, R.id.home_mode_cleaner);
        Screens.await(() -> activity.findViewById(R.id.control_panel_power) != null, 5);
        // From idle, cleaner mode turns the device on with no confirmation and opens the control
        // panel.
        assertTrue(device.isPowerOn());
        activity.onBackPressed();
        Screens.idle(0.5);
        assertTrue(selected(activity, R.id.home_mode_cleaner_icon));
        assertEquals(R.drawable.home_air_cleaner_blue, image(activity));

        // cleaner mode runs: colour light mode asks first, then ends cleaning and starts the colour light
        int sent = device.received().size();
        click(activity, R.id.home_mode_therapy);
        assertEquals(String.format(activity.getString(R.string.format_mode_changing_confirm),
                activity.getString(R.string.label_mode_cleaner), activity.getString(R.string.label_mode_therapy_with_sensitive_light)),
                text(Screens.dialog().getWindow().getDecorView(), R.id.mode_closing_message));
        // While the confirmation is open, no control frame has been sent.
        assertEquals(List.of(), controlCommands(device, sent));
        click(activity, R.id.mode_closing_terminate);
        Screens.await(() -> activity.findViewById(R.id.therapy_white) != null, 5);
        // After confirming, exactly two frames arrive, in this order: the power frame first, then
        // the light frame.
        assertEquals(List.of("{\"1\":2,\"2\":1}", "{\"1\":5,\"21\":10,\"5\":5}"), controlCommands(device, sent));

        // colour light runs: measure mode asks first, then turns the light to air quality and starts measuring
        activity.onBackPressed();
        Screens.idle(0.5);
        click(activity, R.id.home_mode_measure);
        click(activity, R.id.mode_closing_terminate);
        Screens.await(() -> activity.findViewById(R.id.measure_display_menu_dust) != null, 5);
        // These are checked on the device's controls, not in its received frames, so the order of
        // the two changes is not tested.
        assertEquals(1, device.control("21"));
        assertEquals(2, device.control("22"));
    }
}
