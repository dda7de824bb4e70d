package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenledex.lib.view.ExSeekBar;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AirCleanerDevice;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class TherapyModeTest {

    @Rule
    public FarEnds farEnds = new FarEnds();


    @After
    public void close() {
        Screens.close();
    }

    /** A tap at the right end of the seekbar's track, as a user sets the highest value. */
    private static void tapTrackEnd(ExSeekBar seekBar) {
        // The x where the thumb's centre sits at the track's top end: for width 300, right padding
        // 20 and thumb width 24 this is 300 - 20 - 12 = 268.
        float x = seekBar.getWidth() - seekBar.getPaddingRight() - seekBar.getThumbWidth() / 2f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up at the same point 50 ms after down, so the seekbar sees a tap there rather than a
        // drag.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static long lightRequests() {
        // Spaces are stripped so the prefix matches however the frame is spaced.
        return FarEnds.device().received().stream().filter(f -> f.replace(" ", "").startsWith("{\"1\":5,")).count();
    }

    @Test
    public void coloursAndBrightnessReachTheDeviceAndLeavingReturnsHome() {
        AirCleanerDevice device = FarEnds.device();
        // colour light mode: power and air measure off, red light at level 5
        device.setControl("2", 1);
        device.setControl("22", 1);
        device.setControl("21", 3);
        AppServer.Record r = FarEnds.appServer().register(device.mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(device.dsn(), "Living room", r.sc, r.utk);
        AppActivity activity = Screens.start().get();
        // The home's therapy button is absent until the home layout is shown, so it is checked for
        // null before asking whether it is enabled.
        Screens.await(() -> activity.findViewById(R.id.home_mode_therapy) != null && activity.findViewById(R.id.home_mode_therapy).isEnabled(), 15);
        click(activity, R.id.home_mode_therapy);
        View root = activity.getWindow().getDecorView();
        assertTrue(activity.findViewById(R.id.therapy_red).isSelected());
        assertEquals("5", text(root, R.id.therapy_status_brightness));

        click(activity, R.id.therapy_blue);
        // Waits until both ends agree: the device holds the new colour value and the status icon
        // was created from the blue drawable.
        Screens.await(() -> device.control("21") == 7 && shadowOf(activity.findViewById(R.id.therapy_status_color_icon).getBackground())
                .getCreatedFromResId() == R.drawable.home_air_condition_mode_lighting_icon_blue, 5);
        assertTrue(activity.findViewById(R.id.therapy_blue).isSelected());
        assertFalse(activity.findViewById(R.id.therapy_red).isSelected());

        click(activity, R.id.therapy_brightness_plus);
        Screens.await(() -> device.control("5") == 6 && "6".equals(text(root, R.id.therapy_status_brightness)), 5);
        // plus, then minus back before the device answers: both reach it, and it stays at 6
        long lights = lightRequests();
        activity.findViewById(R.id.therapy_brightness_plus).performClick();
        click(activity, R.id.therapy_brightness_minus);
        // Two more light frames than before the taps means both taps were sent.
        Screens.await(() -> lightRequests() == lights + 2, 5);
        Screens.idle(4);
        // 5 + 1 = 6 after the first plus, then + 1 - 1 leaves 6, both on the device and in the
        // brightness value label.
        Screens.await(() -> device.control("5") == 6 && "6".equals(text(root, R.id.therapy_brightness_value)), 5);
        tapTrackEnd(activity.findViewById(R.id.therapy_brightness_seekbar));
        Screens.await(() -> device.control("5") == 10 && "10".equals(text(root, R.id.therapy_status_brightness)), 5);
        assertEquals("10", text(root, R.id.therapy_brightness_value));

        // the mode switch turns the colour light off (air-quality light) and the device's answer leads home
        click(activity, R.id.actionbar_mode_switch);
        Screens.await(() -> activity.findViewById(R.id.home_mode_therapy) != null, 5);
        assertEquals(1, device.control("21"));
        assertFalse(activity.findViewById(R.id.home_mode_therapy_icon).isSelected());
    }
}
