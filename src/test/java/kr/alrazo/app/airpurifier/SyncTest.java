package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.idle;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenledex.lib.util.Trace;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.AirCleanerDevice;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public FarEnds farEnds = new FarEnds();


    @After
    public void release() throws Exception {
        if (!FarEnds.broker().isRunning()) FarEnds.broker().start();
        Screens.close();
    }

    /** Stores the stand-in device as registered and opens the app on its home, connected. */
    private static AppActivity startHome() {
        AppServer.Record r = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", r.sc, r.utk);
        AppActivity activity = Screens.start().get();
        await(() -> connected(activity), 15);
        return activity;
    }


    /** The home offers its modes and shows no message: the app hears from the air cleaner. */
    private static boolean connected(AppActivity activity) {
        View message = activity.findViewById(R.id.home_message_container);
        return message != null && message.getVisibility() == View.GONE
                && activity.findViewById(R.id.home_mode_measure).isEnabled();
    }

    private static void assertLostShown(AppActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_message_container).getVisibility());
        assertEquals(activity.getString(R.string.message_can_not_retrieve_information_from_air_cleaner),
                text(activity.getWindow().getDecorView(), R.id.home_message));
        assertFalse(activity.findViewById(R.id.home_mode_measure).isEnabled());
    }

    /** How many times the device has received this command frame. */
    private static long received(String frame) {
        return FarEnds.device().received().stream().filter(f -> f.replace(" ", "").equals(frame)).count();
    }

    @Test
    public void deviceThatStopsAnsweringIsReportedLostAndComesBack() {
        AirCleanerDevice device = FarEnds.device();
        device.setControl("2", 1); // power off: the home is idle
        device.setControl("22", 1);
        AppActivity activity = startHome();

        device.setAnswering(false);
        click(activity, R.id.home_mode_measure);
        await(() -> received("{\"1\":14,\"22\":2}") == 1, 5);
        // no reply within 3 s: a ping; no reply to that within 3 s: lost
        idle(2.5);
        await(() -> received("{\"1\":17}") == 1, 5);
        assertTrue(connected(activity));
        long asked = received("{\"1\":1}");
        idle(3);
        assertLostShown(activity);

        // the app keeps asking for the state every 3 s, and takes the device back once it answers
        await(() -> received("{\"1\":1}") > asked, 5);
        device.setAnswering(true);
        idle(3);
        await(() -> connected(activity), 10);
    }

    @Test
    public void brokerConnectionIsRetriedAfterItDrops() throws Exception {
        AppActivity activity = startHome();

        FarEnds.broker().stop();
        await(() -> !activity.findViewById(R.id.home_mode_measure).isEnabled(), 10);
        idle(3.5);
        assertLostShown(activity);
        // a retry every 5 s while the broker is away
        idle(6);
        assertLostShown(activity);

        long asked = received("{\"1\":1}");
        FarEnds.broker().start();
        // the next retry connects; the app listens to the device again and asks for its state
        Screens.await(() -> connected(activity), 30);
        assertTrue(received("{\"1\":1}") > asked);

        // the app server's own client rejoins on its own schedule: wait until it hears the device
        // again, as the next test's reset needs
        FarEnds.appServer().reset();
        for (int i = 0; i < 50 && !FarEnds.appServer().knows(FarEnds.device().mac()); i++) {
            FarEnds.device().announce();
            Thread.sleep(200);
        }
    }

    @Test
    public void debugLogShowsTheBrokerSettingWithoutItsPassword() {
        // the app connects with its app id as both user and password
        String password = "a1b2c3d4e5f60718";
        Trace.setEnable(true);
        try {
            startHome();
        } finally {
            Trace.setEnable(false);
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("brokerUser='" + password + "'")));
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("brokerPassword='" + password + "'"));
        }
    }
}
