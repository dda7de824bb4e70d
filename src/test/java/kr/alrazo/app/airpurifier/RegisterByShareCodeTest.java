package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.idle;
import static kr.alrazo.app.airpurifier.Screens.text;
import static kr.alrazo.app.airpurifier.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.EditText;

import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class RegisterByShareCodeTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    private static AppActivity enterShareCode(String shareCode) {
        AppActivity activity = Screens.start().get();
        click(activity, R.id.register_by_share_code);
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.register_share_code)).setText(shareCode);
        dialog.findViewById(R.id.register_done).performClick();
        return activity;
    }

    @Test
    public void knownShareCodeAddsTheAirCleanerAndOpensItsHome() {
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "another-phone");
        AppActivity activity = enterShareCode(record.sc);
        Screens.await(() -> activity.findViewById(R.id.home_air_cleaner_name) != null, 15);

        // the app names a new air cleaner itself
        assertEquals(activity.getString(R.string.alrazo_air_cleaner_name), text(activity.getWindow().getDecorView(), R.id.home_air_cleaner_name));
        AirCleaner stored = AppStorage.getInstance().getAirCleanerByMacAddress(FarEnds.device().dsn());
        assertNotNull(stored);
        assertEquals(record.sc, stored.getDeviceShareCode());
    }

    @Test
    public void shareCodeMatchingNoneExactlyShowsItsToast() {
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "another-phone");
        AppActivity activity = enterShareCode(record.sc.toLowerCase());
        Screens.await(() -> activity.getString(R.string.message_no_air_cleaner_matched_share_code).equals(toastOrNull()), 10);
    }

    private static String toastOrNull() {
        try {
            return toast();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
