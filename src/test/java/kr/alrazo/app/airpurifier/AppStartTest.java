/*
 * Checks what the app shows at start and on the home menu screens. These cover the loading then
 * registration screen on a fresh install, the share-code dialog, a dialog's own dismiss hook, and
 * the help, app info, and license screens. Each test starts the activity, clicks views by id, and
 * idles the looper before reading results. Screens.close runs after every test.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.idle;
import static kr.alrazo.app.airpurifier.Screens.text;
import static kr.alrazo.app.airpurifier.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void release() {
        Screens.close();
    }

    @Test
    public void freshInstallShowsLoadingThenRegisterMenuAndBackCloses() {
        // With no stored cleaner, the registration buttons are missing straight after setup and
        // appear only once the looper has idled, so a loading step runs first.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.register_by_directly));
        idle(2);
        assertNotNull(activity.findViewById(R.id.register_by_directly));

        // Back on the registration screen finishes the activity at once, with no second press
        // needed.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareCodeDialogRefusesShortCodes() {
        AppActivity activity = Screens.start().get();
        click(activity, R.id.register_by_share_code);
        Dialog dialog = Screens.dialog();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.register_share_code)).setText("  12345 ");
        dialog.findViewById(R.id.register_done).performClick();
        idle(1);
        assertEquals(activity.getString(R.string.message_please_check_share_code), toast());
    }

    @Test
    public void dialogsOwnDismissHookRunsWithNoListenerSet() {
        AppActivity activity = Screens.start().get();
        boolean[] hookRan = {false};
        // onDismiss is overridden and no dismiss listener is set, so the flag shows the dialog
        // calls its own hook by itself.
        AppDialog dialog = new AppDialog(activity) {
            @Override
            public void onDismiss() {
                hookRan[0] = true;
            }
        };
        dialog.show();
        dialog.dismiss();
        idle(1);
        assertTrue(hookRan[0]);
    }

    @Test
    public void menuScreensFromHome() throws Exception {
        Screens.storeAirCleaner("aabbccddee01", "Living room", "SC12345", "token");
        AppActivity activity = Screens.start().get();
        assertEquals("Living room", text(activity.getWindow().getDecorView(), R.id.home_air_cleaner_name));

        click(activity, R.id.home_menu);
        click(activity, R.id.menu_help);
        assertNotNull(activity.findViewById(R.id.help_measure_item));
        click(activity, R.id.help_close);

        click(activity, R.id.menu_app_info);
        assertEquals("1.0.0", text(activity.getWindow().getDecorView(), R.id.menu_app_info_current_version));
        click(activity, R.id.menu_app_info_license);
        LinearLayout licences = activity.findViewById(R.id.menu_app_license_info_container);
        assertTrue(licences.getChildCount() >= 2);
        String content = text(licences.getChildAt(0), R.id.license_content);
        assertTrue(content, content.contains("Paho"));

        // Three backs, each followed by idle, close the license, app info, and menu screens and
        // leave home showing.
        activity.onBackPressed();
        idle(1);
        activity.onBackPressed();
        idle(1);
        activity.onBackPressed();
        idle(1);
        assertNotNull(activity.findViewById(R.id.home_menu));
        // On home the first back only warns with a toast. The second finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.message_app_finished_one_more_back_press), toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
