package kr.alrazo.app.airpurifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the real AppActivity the way a user does: start, wait, tap, read. */
public final class Screens {
    private Screens() {}

    private static ActivityController<AppActivity> started;

    public static ActivityController<AppActivity> start() {
        // the phone's own id, which the app takes as its app id
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        started = Robolectric.buildActivity(AppActivity.class).setup();
        idle(2);
        return started;
    }

    /** Ends the started app, so that it leaves the broker before the next test's app takes its client id. */
    public static void close() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
        }
        AppStorage.releaseInstance();
    }

    /**
     * Lets the main looper run for the given seconds of app time, a little at a time, each 100 ms
     * taking 20 ms of real time, so that a reply already on its way beats its 3 s timeout.
     */
    public static void idle(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the far ends in real time, running what is due on the main looper but moving the
     * app's clock only 10 ms per 50 ms, so its 3 s reply timeouts are not outrun by real round trips.
     */
    public static void await(java.util.function.BooleanSupplier condition, int seconds) {
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step > seconds * 20) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(50);
        }
    }

    public static void click(AppActivity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            view = ShadowDialog.getLatestDialog().findViewById(id);
        }
        view.performClick();
        idle(1);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Stores an air cleaner as registration does, so that the app opens its home screen. */
    public static AirCleaner storeAirCleaner(String mac, String name, String shareCode, String token) {
        AirCleaner airCleaner = new AirCleaner();
        airCleaner.setDeviceMacAddress(mac);
        airCleaner.setDeviceName(name);
        airCleaner.setDeviceShareCode(shareCode);
        airCleaner.setAccessToken(token);
        AppStorage storage = AppStorage.generateInstance(org.robolectric.RuntimeEnvironment.getApplication());
        storage.addAirCleaner(airCleaner);
        storage.setLastControlledAirCleanerMacAddress(mac);
        return airCleaner;
    }
}
