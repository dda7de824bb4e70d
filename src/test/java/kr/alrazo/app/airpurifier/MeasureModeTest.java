/*
 * Covers measure mode and the measure monitor. Readings the FarEnds device reports are shown with
 * graded icons and guide dialogs, refresh asks the device again, and the display and brightness
 * controls reach the device. Two tests drive the app from the home screen. Two more check pieces
 * directly: how the guide gauge draws its ring, and AirLevel's bands and percentages. Request
 * frames are counted after removing spaces, so the counts do not depend on the app's spacing.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import kr.alrazo.app.airpurifier.chart.CircleGauge;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import standin.AirCleanerDevice;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class MeasureModeTest {

    @Rule
    public FarEnds farEnds = new FarEnds();


    @After
    public void release() {
        Screens.close();
    }

    /** Stores the stand-in device as registered and opens the app on its home, connected. */
    private static AppActivity startHome() {
        AppServer.Record r = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", r.sc, r.utk);
        AppActivity activity = Screens.start().get();
        await(() -> activity.findViewById(R.id.home_mode_measure) != null
                && activity.findViewById(R.id.home_mode_measure).isEnabled(), 15);
        return activity;
    }


    private static View root(AppActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Reads the drawable resource id the view's background was created from; the grade icons are
     * compared this way.
     */
    private static int icon(AppActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Counts light frames, those starting with {"1":5, once spaces are removed. Counts taken
     * before and after a tap show how many went out.
     */
    private static long lightRequests() {
        return FarEnds.device().received().stream().filter(f -> f.replace(" ", "").startsWith("{\"1\":5,")).count();
    }

    /**
     * Counts frames that are exactly {"1":11}. A rise in this count after a refresh tap shows that
     * a new request was sent.
     */
    private static long sensorRequests() {
        return FarEnds.device().received().stream().filter(f -> f.replace(" ", "").equals("{\"1\":11}")).count();
    }

    /** Opens each reading's guide, checks its title, value and graded message, and closes it. */
    private static void assertGuide(AppActivity activity, int infoId, int titleId, String value, String message) {
        click(activity, infoId);
        Dialog guide = Screens.dialog();
        assertTrue(guide.isShowing());
        View view = guide.getWindow().getDecorView();
        assertEquals(activity.getString(titleId), text(view, R.id.indoor_guide_title));
        assertEquals(value, text(view, R.id.indoor_guide_gauge_value));
        assertEquals(message, text(view, R.id.indoor_guide_message));
        // Each guide is closed and the screen idled before returning, so the next info click opens
        // its own guide.
        guide.findViewById(R.id.dialog_close).performClick();
        Screens.idle(0.5);
    }

    @Test
    public void measureModeShowsGradedReadingsAndControlsTheDevice() {
        AirCleanerDevice device = FarEnds.device();
        device.setControl("2", 1);  // power off
        device.setControl("22", 1); // not measuring: the home is idle
        // The first six values come back on screen as CO2, PM10, PM2.5, PM1, temperature and
        // humidity. The last two are seen only through icons.
        device.setSensors(1200, 45, 80, 10, 26.5, 35.0, 2, 3);
        AppActivity activity = startHome();

        click(activity, R.id.home_mode_measure);
        await(() -> activity.findViewById(R.id.measure_display_menu_dust) != null, 10);
        // From the idle home, measure mode opens with no confirmation step and sets control 22 to
        // 2.
        assertEquals(2, device.control("22"));

        // the readings as the device reports them, graded by the app's rules
        await(() -> "1200".equals(text(root(activity), R.id.indoor_co2_value)), 10);
        assertEquals("45", text(root(activity), R.id.indoor_pm10_value));
        assertEquals("80", text(root(activity), R.id.indoor_pm2_value));
        assertEquals("10", text(root(activity), R.id.indoor_pm1_value));
        assertEquals("26.5", text(root(activity), R.id.indoor_temperature_value));
        assertEquals("35.0", text(root(activity), R.id.indoor_humidity_value));
        // CO2 1200 lies between 1000, bad, and 1500, worst, in the band test below, and is graded
        // bad.
        assertEquals(R.drawable.indoor_cleanliness_bad_icon, icon(activity, R.id.indoor_co2_icon));
        // PM10 45 lies in the 31 to 80 band, so it is graded normal.
        assertEquals(R.drawable.indoor_cleanliness_normal_icon, icon(activity, R.id.indoor_pm10_icon));
        assertEquals(R.drawable.indoor_cleanliness_worst_icon, icon(activity, R.id.indoor_pm2_icon));
        assertEquals(R.drawable.indoor_cleanliness_good_icon, icon(activity, R.id.indoor_pm1_icon));
        assertEquals(R.drawable.indoor_cleanliness_normal_icon, icon(activity, R.id.indoor_smell_icon));
        assertEquals(R.drawable.indoor_cleanliness_temperature_warm_icon, icon(activity, R.id.indoor_temperature_icon));
        assertEquals(R.drawable.indoor_cleanliness_humidity_dry_icon, icon(activity, R.id.indoor_humidity_icon));

        // Each guide repeats the reading and puts the grade's label into that reading's status
        // format.
        assertGuide(activity, R.id.measure_info_co2, R.string.label_co2_kor, "1200",
                activity.getString(R.string.format_co2_status, activity.getString(R.string.label_bad)));
        assertGuide(activity, R.id.measure_info_pm2, R.string.label_dust_pm2, "80",
                activity.getString(R.string.format_dust_pm2_status, activity.getString(R.string.label_worst)));
        assertGuide(activity, R.id.measure_info_humidity, R.string.label_humidity, "35.0",
                activity.getString(R.string.format_humidity_status, activity.getString(R.string.label_dry)));

        // refresh asks the device again and shows its new readings
        long asked = sensorRequests();
        device.setSensors(650, 20, 12, 5, 22.0, 55.0, 1, 1);
        click(activity, R.id.measure_reflesh_icon);
        await(() -> "650".equals(text(root(activity), R.id.indoor_co2_value)), 10);
        // The check only needs the count to rise, so other requests sent in between do not break
        // it.
        assertTrue(sensorRequests() > asked);
        // 650 is below 700, a value the band test grades good.
        assertEquals(R.drawable.indoor_cleanliness_good_icon, icon(activity, R.id.indoor_co2_icon));

        // display mode and brightness reach the device
        click(activity, R.id.measure_display_menu_dust);
        await(() -> activity.findViewById(R.id.measure_display_menu_dust).isSelected(), 10);
        assertEquals(2, device.control("25"));
        click(activity, R.id.measure_brightness_plus);
        await(() -> device.control("5") == 6, 10);
        assertEquals("6", text(root(activity), R.id.measure_brightness_value));
        // plus, then minus back before the device answers: both reach it, and it stays at 6
        long lights = lightRequests();
        // The first tap skips Screens.click so that the minus follows before the device answers.
        // Both frames must still be sent.
        activity.findViewById(R.id.measure_brightness_plus).performClick();
        click(activity, R.id.measure_brightness_minus);
        await(() -> lightRequests() == lights + 2, 10);
        // The idle lets any late answer land. Then the device and the shown value must both be at
        // 6, the net result of one step up and one step down.
        Screens.idle(4);
        await(() -> device.control("5") == 6 && "6".equals(text(root(activity), R.id.measure_brightness_value)), 10);

        // turning the mode off returns home
        click(activity, R.id.actionbar_mode_switch);
        await(() -> activity.findViewById(R.id.home_mode_measure) != null, 10);
        // Switching the mode off puts control 22 back to 1, the idle value the test began with.
        assertEquals(1, device.control("22"));
    }

    @Test
    public void measureMonitorOpensFromCleanerModeAndRefreshes() {
        AirCleanerDevice device = FarEnds.device(); // powered on: cleaner mode
        // High readings: PM10 160 is over 150 and CO2 1600 is past 1500, so both are worst, and
        // 14.0 degrees shows the cold icon.
        device.setSensors(1600, 160, 30, 40, 14.0, 75.0, 4, 4);
        AppActivity activity = startHome();
        click(activity, R.id.home_mode_cleaner);
        await(() -> activity.findViewById(R.id.control_measure_detail) != null, 10);

        click(activity, R.id.control_measure_detail);
        await(() -> activity.findViewById(R.id.measure_monitor_graph) != null, 10);
        await(() -> "1600".equals(text(root(activity), R.id.indoor_co2_value)), 10);
        assertEquals("160", text(root(activity), R.id.indoor_pm10_value));
        // Temperature keeps one decimal, so it reads 14.0, not 14.
        assertEquals("14.0", text(root(activity), R.id.indoor_temperature_value));
        assertEquals(R.drawable.indoor_cleanliness_worst_icon, icon(activity, R.id.indoor_co2_icon));
        assertEquals(R.drawable.indoor_cleanliness_worst_icon, icon(activity, R.id.indoor_pm10_icon));
        assertEquals(R.drawable.indoor_cleanliness_normal_icon, icon(activity, R.id.indoor_pm2_icon));
        assertEquals(R.drawable.indoor_cleanliness_bad_icon, icon(activity, R.id.indoor_pm1_icon));
        assertEquals(R.drawable.indoor_cleanliness_temperature_cold_icon, icon(activity, R.id.indoor_temperature_icon));
        assertEquals(R.drawable.indoor_cleanliness_humidity_moist_icon, icon(activity, R.id.indoor_humidity_icon));
        // The temperature guide's value carries the Celsius unit label, unlike the plain CO2 and
        // PM values.
        assertGuide(activity, R.id.measure_info_temperature, R.string.label_temperature,
                "14.0" + activity.getString(R.string.label_temperature_unit_celsius),
                activity.getString(R.string.format_temperature_status, activity.getString(R.string.label_cold)));

        long asked = sensorRequests();
        device.setSensors(500, 25, 10, 5, 21.0, 50.0, 1, 1);
        // The refresh text sends a new request, just as the icon does in the other test.
        click(activity, R.id.measure_reflesh_text);
        await(() -> "500".equals(text(root(activity), R.id.indoor_co2_value)), 10);
        assertTrue(sensorRequests() > asked);

        // Back from the monitor returns to the cleaner mode control screen.
        click(activity, R.id.actionbar_back_button);
        await(() -> activity.findViewById(R.id.control_measure_detail) != null, 10);
    }

    /** The guide's ring takes a new thickness after it is laid out. */
    @Test
    public void guideGaugeRingTakesANewThickness() {
        // Exact 200 by 200 measure and layout give the gauge its size before the thickness
        // changes, which is the order under test.
        CircleGauge gauge = new CircleGauge(RuntimeEnvironment.getApplication());
        gauge.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 200, 200);
        gauge.setGaugeThickness(40);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        // The first arc drawn carries the ring paint. Its stroke must be the new 40, and its oval
        // is inset by half the thickness, 40 / 2 = 20, giving 20 to 180, so the stroke stays
        // inside the 200 pixel view.
        ShadowCanvas.ArcPaintHistoryEvent arc = shadowOf(canvas).getDrawnArc(0);
        assertEquals(40f, arc.paint.getStrokeWidth(), 0f);
        assertEquals(new RectF(20, 20, 180, 180), arc.oval);
    }

    /** The band edges of the app's grading: a reading on a bound stays in the lower band. */
    @Test
    public void airLevelGradesAtTheBandEdges() {
        // PM10 bands: up to 30 good, 31 to 80 normal, 81 to 150 bad, and 151 or more worst.
        assertEquals(AirLevel.LEVEL_GOOD, AirLevel.getPm10Level(30));
        assertEquals(AirLevel.LEVEL_NORMAL, AirLevel.getPm10Level(31));
        assertEquals(AirLevel.LEVEL_NORMAL, AirLevel.getPm10Level(80));
        assertEquals(AirLevel.LEVEL_BAD, AirLevel.getPm10Level(81));
        assertEquals(AirLevel.LEVEL_BAD, AirLevel.getPm10Level(150));
        assertEquals(AirLevel.LEVEL_WORST, AirLevel.getPm10Level(151));
        assertEquals(AirLevel.LEVEL_GOOD, AirLevel.getPm2Level(15));
        assertEquals(AirLevel.LEVEL_NORMAL, AirLevel.getPm2Level(16));
        assertEquals(AirLevel.LEVEL_BAD, AirLevel.getPm1Level(75));
        assertEquals(AirLevel.LEVEL_WORST, AirLevel.getPm1Level(76));
        // For CO2 the checked edges are 999 normal and 1000 bad, so 1000 is the first bad reading.
        assertEquals(AirLevel.LEVEL_GOOD, AirLevel.getCo2Level(700));
        assertEquals(AirLevel.LEVEL_NORMAL, AirLevel.getCo2Level(999));
        assertEquals(AirLevel.LEVEL_BAD, AirLevel.getCo2Level(1000));
        assertEquals(AirLevel.LEVEL_WORST, AirLevel.getCo2Level(1500));

        // Temperature and humidity grades are checked through the icon each level maps to, not
        // through a level constant.
        assertEquals(R.drawable.indoor_cleanliness_temperature_cool_icon, AirLevel.getTemperatureLevelIcon(AirLevel.getTemperatureLevel(20.0)));
        assertEquals(R.drawable.indoor_cleanliness_temperature_hot_icon, AirLevel.getTemperatureLevelIcon(AirLevel.getTemperatureLevel(30.1)));
        assertEquals(R.drawable.indoor_cleanliness_humidity_arid_icon, AirLevel.getHumidityLevelIcon(AirLevel.getHumidityLevel(30.0)));
        assertEquals(R.drawable.indoor_cleanliness_humidity_pleasant_icon, AirLevel.getHumidityLevelIcon(AirLevel.getHumidityLevel(70.0)));

        // the guide gauges: linear below the worst band, full from it
        assertEquals(49, AirLevel.getPm10LevelPercent(75));
        assertEquals(100, AirLevel.getPm10LevelPercent(151));
        assertEquals(66, AirLevel.getCo2LevelPercent(1000));
        assertEquals(82, AirLevel.getTemperatureLevelPercent(25.5));
        // Temperatures outside the range pin to the ends: -3.0 gives 0 and 31.0 gives 100.
        assertEquals(0, AirLevel.getTemperatureLevelPercent(-3.0));
        assertEquals(100, AirLevel.getTemperatureLevelPercent(31.0));
    }
}
