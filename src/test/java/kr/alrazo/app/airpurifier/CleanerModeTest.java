/*
 * Checks the cleaner mode screen of a registered, running air cleaner against the device reached
 * through FarEnds. Each test registers the device with the app server, stores the returned codes,
 * opens home, and waits for the cleaner mode button to be enabled before entering. A click sends a
 * control that the test reads back from the device, and the screen's selection and text are then
 * awaited until they match. A sensor change made on the device reaches the panels through the
 * screen's own requests.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AirCleanerDevice;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class CleanerModeTest {

    @Rule
    public FarEnds farEnds = new FarEnds();


    @After
    public void close() {
        Screens.close();
    }

    /** The home of the registered air cleaner (running: power on, auto), then its cleaner mode. */
    private AppActivity openCleanerMode() {
        // The app server's record supplies the sc and utk values the app needs to reach this
        // device.
        AppServer.Record r = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", r.sc, r.utk);
        AppActivity activity = Screens.start().get();
        // Waiting for the button to be enabled, not just present, ensures home has received the
        // device's state before cleaner mode is entered.
        Screens.await(() -> activity.findViewById(R.id.home_mode_cleaner) != null && activity.findViewById(R.id.home_mode_cleaner).isEnabled(), 15);
        click(activity, R.id.home_mode_cleaner);
        Screens.await(() -> activity.findViewById(R.id.control_panel_power) != null, 10);
        return activity;
    }

    private static boolean selected(AppActivity activity, int id) {
        return activity.findViewById(id).isSelected();
    }

    @Test
    public void controlsReachTheDeviceAndComeBack() {
        AirCleanerDevice device = FarEnds.device();
        // Control "4" is set before opening, so the screen's first state shows it: 90 reads as "01
        // : 30".
        device.setControl("4", 90);
        AppActivity activity = openCleanerMode();
        View root = activity.getWindow().getDecorView();
        assertTrue(selected(activity, R.id.control_panel_power));
        assertTrue(selected(activity, R.id.control_panel_mode_auto));
        assertEquals("01 : 30", text(root, R.id.control_panel_shutdown_time));
        assertTrue(selected(activity, R.id.control_panel_display_temperature_humidity));
        assertTrue(selected(activity, R.id.control_panel_light_cleanliness));
        assertEquals("5", text(root, R.id.control_panel_brightness_value));

        click(activity, R.id.control_panel_mode_sleep);
        // Each click is checked at both ends: the device's value changes, and the screen's
        // selection follows. The old choice is then checked as cleared.
        Screens.await(() -> device.mode() == 1 && selected(activity, R.id.control_panel_mode_sleep), 5);
        assertFalse(selected(activity, R.id.control_panel_mode_auto));

        // plus takes the timer to the next whole hour
        click(activity, R.id.control_panel_shutdown_plus);
        Screens.await(() -> device.control("4") == 120 && "02 : 00".equals(text(root, R.id.control_panel_shutdown_time)), 5);

        click(activity, R.id.control_panel_display_dust);
        Screens.await(() -> device.control("25") == 2 && selected(activity, R.id.control_panel_display_dust), 5);
        assertFalse(selected(activity, R.id.control_panel_display_temperature_humidity));

        click(activity, R.id.control_panel_light_therapy);
        Screens.await(() -> device.control("21") == 10 && selected(activity, R.id.control_panel_light_therapy), 5);
        assertFalse(selected(activity, R.id.control_panel_light_cleanliness));
        click(activity, R.id.control_panel_therapy_green);
        // Picking a therapy color changes control "21" from 10 to 6 and selects both the icon and
        // the text of the green choice.
        Screens.await(() -> device.control("21") == 6 && selected(activity, R.id.control_panel_therapy_green_icon), 5);
        assertTrue(selected(activity, R.id.control_panel_therapy_green_text));

        click(activity, R.id.control_panel_brightness_plus);
        // Brightness plus moves control "5" from 5 to 6, and the shown value follows.
        Screens.await(() -> device.control("5") == 6 && "6".equals(text(root, R.id.control_panel_brightness_value)), 5);

        // power off ends cleaner mode: back home
        click(activity, R.id.control_panel_power);
        Screens.await(() -> !device.isPowerOn() && activity.findViewById(R.id.home_mode_cleaner) != null, 5);
    }

    @Test
    public void sensorPanelsAndAlertsShowTheDeviceReadings() {
        AirCleanerDevice device = FarEnds.device();
        device.setControl("24", 2800); // motor filter hours of 3000: 6 % left
        AppActivity activity = openCleanerMode();
        View root = activity.getWindow().getDecorView();
        assertEquals("23.5", text(root, R.id.control_status_temperature));
        assertEquals("45.0", text(root, R.id.control_status_humidity));
        assertEquals("600", text(root, R.id.control_status_co2));
        assertEquals(activity.getString(R.string.label_dust_pm10), text(root, R.id.control_status_dust_type1));
        assertEquals("30", text(root, R.id.control_status_dust_value));
        // Before the change, the filter alert is on and the ventilation alert is off. The filter
        // group's non-zero width shows the alert is laid out, not just selected.
        assertFalse(selected(activity, R.id.control_alert_ventilation_text));
        assertTrue(selected(activity, R.id.control_alert_filter_text));
        assertTrue(activity.findViewById(R.id.control_alert_filter_group).getWidth() > 0);

        // new readings reach the panels through the screen's own sensor requests
        device.setSensors(1600, 120, 60, 40, 26.5, 61.0, 3, 3);
        // Waiting on the CO2 value first is enough to read the temperature and humidity
        // afterwards, which arrive with the same readings.
        Screens.await(() -> "1600".equals(text(root, R.id.control_status_co2)), 10);
        assertEquals("26.5", text(root, R.id.control_status_temperature));
        assertEquals("61.0", text(root, R.id.control_status_humidity));
        // A CO2 of 1600 turns the ventilation alert on.
        assertTrue(selected(activity, R.id.control_alert_ventilation_text));
        // the dust panel turns to PM2.5 next
        Screens.await(() -> activity.getString(R.string.label_dust_pm2).equals(text(root, R.id.control_status_dust_type1))
                && "60".equals(text(root, R.id.control_status_dust_value)), 10);
    }

    @Test
    public void helpDialogsOpenAndTheTherapyGuidePagesThrough() {
        AppActivity activity = openCleanerMode();
        click(activity, R.id.control_air_measure_light_help);
        // Screens.dialog is expected to be the light color help dialog, and its close button must
        // hide it.
        Dialog light = Screens.dialog();
        assertTrue(light instanceof LightColorHelpDialog && light.isShowing());
        light.findViewById(R.id.dialog_close).performClick();
        assertFalse(light.isShowing());

        click(activity, R.id.control_color_therapy_light_help);
        Dialog guide = Screens.dialog();
        assertTrue(guide instanceof TherapyColorHelpDialog && guide.isShowing());
        ViewPager pager = guide.findViewById(R.id.therapy_color_help_pager);
        ViewGroup bottom = guide.findViewById(R.id.therapy_color_help_content_container);
        int[] indicators = {R.id.therapy_color_help_page_1, R.id.therapy_color_help_page_2, R.id.therapy_color_help_page_3,
                R.id.therapy_color_help_page_4, R.id.therapy_color_help_page_5, R.id.therapy_color_help_page_6,
                R.id.therapy_color_help_page_7, R.id.therapy_color_help_page_8, R.id.therapy_color_help_page_9};
        // The text expected at the top of each page's bottom panel, in pager order. The first page
        // holds the swipe hint.
        String[] panels = {"Swipe left or right to see each light color.", "White light", "Red light", "Orange light",
                "Yellow light", "Green light", "Blue light", "Navy light", "Purple light"};
        for (int page = 0; page < 9; page++) {
            pager.setCurrentItem(page);
            String panel = panels[page];
            // Robolectric draws no frames; computeScroll is what a frame's draw pass calls while the page settles
            Screens.await(() -> {
                pager.computeScroll();
                return panel.equals(((TextView) ((ViewGroup) bottom.getChildAt(0)).getChildAt(0)).getText().toString());
            }, 5);
            for (int i = 0; i < 9; i++) {
                // On every page exactly one indicator is selected, the one with that page's index.
                assertEquals("page " + page + ", indicator " + i, i == page, guide.findViewById(indicators[i]).isSelected());
            }
        }
    }
}
