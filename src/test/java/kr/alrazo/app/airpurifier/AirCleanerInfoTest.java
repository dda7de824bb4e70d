/*
 * Drives the air cleaner info screen from home and checks its manual, video, and FAQ tabs against
 * the JSON files that the content server serves. Each test stores a registered cleaner, opens the
 * screen through the home menu, switches tabs by clicking, and waits until rows appear, because
 * the content arrives from the server after the click. FarEnds, declared as a rule, lets tests
 * mark the content server as down or failing, and Screens.close runs after every test.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static kr.alrazo.app.airpurifier.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FarEnds;
import standin.Stubs;

@RunWith(RobolectricTestRunner.class)
public class AirCleanerInfoTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    private static AppActivity openAirCleanerInfo() {
        // The stored cleaner uses the dsn of FarEnds.device(), so the screen opens for that
        // device. "Living room" is the name the spec tab shows.
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", "SC12345", "token");
        AppActivity activity = Screens.start().get();
        click(activity, R.id.home_menu);
        click(activity, R.id.menu_air_cleaner_info);
        return activity;
    }

    /**
     * Reads the same meta file the server serves and returns its array under key, so the test
     * compares rows with the data itself, not with copied literals.
     */
    private static JSONArray served(String file, String key) throws Exception {
        String json = new String(Files.readAllBytes(Stubs.file("data/api/meta/" + file).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(json).getJSONArray(key);
    }

    /**
     * Counts only VISIBLE children; GONE and INVISIBLE rows are left out, which is how the FAQ
     * filter is checked.
     */
    private static int visibleRows(ViewGroup container) {
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    @Test
    public void tabsShowWhatTheContentServerHolds() throws Exception {
        AppActivity activity = openAirCleanerInfo();
        View root = activity.getWindow().getDecorView();
        assertTrue(activity.findViewById(R.id.tab_menu_spec).isSelected());
        assertEquals("Living room", text(root, R.id.spec_name));

        click(activity, R.id.tab_menu_manual);
        assertTrue(activity.findViewById(R.id.tab_menu_manual).isSelected());
        JSONArray manuals = served("manual.json", "manuals");
        ViewGroup manualRows = activity.findViewById(R.id.manual_container);
        // Rows are built only after the response arrives, so the test waits until the row count
        // matches the served array before reading any row.
        await(() -> manualRows.getChildCount() == manuals.length(), 10);
        for (int i = 0; i < manuals.length(); i++) {
            View row = manualRows.getChildAt(i);
            // Manual rows are numbered from 1, and sub items get a "- " prefix.
            assertEquals(String.valueOf(i + 1), text(row, R.id.manual_item_number));
            assertEquals(manuals.getJSONObject(i).getString("content"), text(row, R.id.manual_item_depth1_text));
            JSONArray subs = manuals.getJSONObject(i).getJSONArray("subContents");
            ViewGroup subRows = row.findViewById(R.id.manual_item_depth2_container);
            assertEquals(subs.length(), subRows.getChildCount());
            for (int j = 0; j < subs.length(); j++) {
                assertEquals("- " + subs.getString(j), text(subRows.getChildAt(j), R.id.manual_sub_item_text));
            }
        }

        click(activity, R.id.tab_menu_video_guide);
        JSONArray videos = served("videoguide.json", "videos");
        ViewGroup videoRows = activity.findViewById(R.id.video_guide_container);
        await(() -> videoRows.getChildCount() == videos.length(), 10);
        for (int i = 0; i < videos.length(); i++) {
            View row = videoRows.getChildAt(i);
            JSONObject video = videos.getJSONObject(i);
            assertEquals(video.getString("title"), text(row, R.id.video_title));
            assertEquals(video.getString("date"), text(row, R.id.video_date));
            assertEquals(video.getString("playTime"), text(row, R.id.video_play_time));
            // the YouTube stand-in loads its placeholder for the row's video, and the row's spinner goes
            ImageView preview = row.findViewById(R.id.video_preview);
            await(() -> preview.getDrawable() instanceof ColorDrawable, 5);
            assertEquals(View.GONE, row.findViewById(R.id.video_preview_loading_container).getVisibility());
        }
        // a row opens its video
        videoRows.getChildAt(1).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertTrue(watch.getDataString(), watch.getDataString().endsWith("youtube.com/watch?v=" + videos.getJSONObject(1).getString("videoId")));

        click(activity, R.id.tab_menu_faq);
        JSONArray faqs = served("faqs.json", "faqs");
        ViewGroup faqRows = activity.findViewById(R.id.faq_guide_container);
        await(() -> faqRows.getChildCount() == faqs.length(), 10);
        for (int i = 0; i < faqs.length(); i++) {
            assertEquals(faqs.getJSONObject(i).getString("symptom"), text(faqRows.getChildAt(i), R.id.faq_symptom));
        }
        // Before any category is picked, every FAQ row is visible.
        assertEquals(faqs.length(), visibleRows(faqRows));
        // a row opens its questions and answers
        View faq = faqRows.getChildAt(0);
        faq.performClick();
        ViewGroup qnas = faq.findViewById(R.id.faq_qna_container);
        assertEquals(View.VISIBLE, qnas.getVisibility());
        // The second question of the first FAQ and its second answer are checked, so indexing is
        // tested beyond the first child.
        JSONObject qna = faqs.getJSONObject(0).getJSONArray("qnas").getJSONObject(1);
        assertEquals(qna.getString("question"), text(qnas.getChildAt(1), R.id.faq_question));
        ViewGroup answers = qnas.getChildAt(1).findViewById(R.id.faq_answer_container);
        assertEquals("- " + qna.getJSONArray("answers").getString(1), text(answers.getChildAt(1), R.id.faq_answer));

        // the category dialog: all, then each category once; picking one leaves its rows only
        click(activity, R.id.faq_section_selector);
        ViewGroup categories = Screens.dialog().findViewById(R.id.faq_category_container);
        String category = faqs.getJSONObject(1).getString("category");
        assertEquals(activity.getString(R.string.label_all_section), text(categories.getChildAt(0), R.id.category_name));
        assertEquals(category, text(categories.getChildAt(2), R.id.category_name));
        categories.getChildAt(2).performClick();
        Screens.idle(1);
        assertEquals(category, text(root, R.id.faq_section_text));
        // Only the second FAQ has that category, so it is the one row left visible.
        assertEquals(1, visibleRows(faqRows));
        assertEquals(View.VISIBLE, faqRows.getChildAt(1).getVisibility());
    }

    @Test
    public void contentServerDownShowsTheErrorOverlay() {
        // While the content server is down, opening the manual tab shows the error overlay.
        FarEnds.content().setContentDown(true);
        AppActivity activity = openAirCleanerInfo();
        click(activity, R.id.tab_menu_manual);
        await(() -> activity.findViewById(R.id.menu_air_cleaner_info_content_error).getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void contentServerErrorStatusShowsTheErrorOverlayAndTheTabsAskAgain() {
        FarEnds.content().setContentFailing(true);
        AppActivity activity = openAirCleanerInfo();
        View error = activity.findViewById(R.id.menu_air_cleaner_info_content_error);
        int[] tabs = {R.id.tab_menu_manual, R.id.tab_menu_video_guide, R.id.tab_menu_faq};
        int[] containers = {R.id.manual_container, R.id.video_guide_container, R.id.faq_guide_container};
        for (int tab : tabs) {
            click(activity, tab);
            await(() -> error.getVisibility() == View.VISIBLE, 10);
        }
        // Once the server recovers, clicking each tab again loads its rows and hides the overlay,
        // so a tab that failed requests its content again.
        FarEnds.content().setContentFailing(false);
        for (int i = 0; i < tabs.length; i++) {
            click(activity, tabs[i]);
            ViewGroup rows = activity.findViewById(containers[i]);
            await(() -> rows.getChildCount() > 0 && error.getVisibility() == View.GONE, 10);
        }
    }
}
