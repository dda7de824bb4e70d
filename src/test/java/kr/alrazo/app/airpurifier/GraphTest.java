/*
 * Checks the history graph against rows that the FarEnds app server computes from seeded sensor
 * samples. The test reaches the graph through cleaner mode and the measure detail. It then walks
 * the today, yesterday, week and month tabs and the PM10, PM2.5 and PM1 types. expected rebuilds
 * from the server's history rows the y values the chart should plot, chart reads the y values back
 * from the LineChart in graph_container, and assertChart waits until the two arrays are equal.
 * awaitReply reads a private list of the graph holder by reflection, to catch a reply that arrives
 * while another tab is shown.
 */
package kr.alrazo.app.airpurifier;

import static kr.alrazo.app.airpurifier.Screens.await;
import static kr.alrazo.app.airpurifier.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.alrazo.app.airpurifier.view.GraphHolder;
import standin.AppServer;
import standin.FarEnds;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    @Rule
    public FarEnds farEnds = new FarEnds();

    @After
    public void release() {
        Screens.close();
    }

    /**
     * Returns the epoch millis at half past the hour in the default zone. Half past leaves room
     * for a sample one minute later to stay in the same hour: 03:30 and 03:31 both fall in hour 3.
     */
    private static long at(LocalDate day, int hour) {
        return day.atTime(hour, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The chart's y values, or null while it has no data. */
    private static float[] chart(AppActivity activity) {
        ViewGroup container = activity.findViewById(R.id.graph_container);
        // A hidden or empty container means there is no chart yet. Returning null makes
        // Arrays.equals in assertChart false, so the wait continues.
        if (container.getVisibility() != View.VISIBLE || container.getChildCount() == 0) return null;
        LineData data = ((LineChart) container.getChildAt(0)).getData();
        if (data == null) return null;
        ILineDataSet set = data.getDataSetByIndex(0);
        float[] y = new float[set.getEntryCount()];
        for (int i = 0; i < y.length; i++) {
            // Entries must sit at x 0, 1, 2 and so on, so each array index is also the hour or day
            // slot.
            assertEquals(i, set.getEntryForIndex(i).getX(), 0f);
            y[i] = set.getEntryForIndex(i).getY();
        }
        return y;
    }

    /** What the chart should plot from the server's rows: per hour (today, yesterday) or per day up to yesterday. */
    private static float[] expected(int ht, String key) throws Exception {
        JSONArray rows = FarEnds.appServer().history(FarEnds.device().mac(), ht);
        LocalDate today = LocalDate.now();
        // ht 2 is today, sized to the hours so far, so at 14:xx there are 15 slots. ht 1 is
        // yesterday's 24 hours, and 7 and 30 give one slot per day.
        int count = ht == 2 ? LocalDateTime.now().getHour() + 1 : ht == 1 ? 24 : ht;
        float[] y = new float[count];
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            // Hourly rows are placed by their sh hour. Daily rows are placed by how many days
            // before today they fall: in a week, yesterday lands in slot 6 and six days ago in
            // slot 1; in a month, twenty days ago lands in slot 10. A row dated today, or more
            // than count days back, would fall outside the array. Slots with no row stay 0.
            int i = ht <= 2 ? row.getInt("sh")
                    : count - (int) java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(row.getString("bd"), DateTimeFormatter.BASIC_ISO_DATE), today);
            y[i] = (float) row.getDouble(key);
        }
        return y;
    }

    private static void assertChart(AppActivity activity, int ht, String key) throws Exception {
        float[] want = expected(ht, key);
        // want is taken once, before the wait, from the server's current rows.
        await(() -> java.util.Arrays.equals(want, chart(activity)), 10);
    }

    /** Waits until the graph screen holds the reply for the given list, then lets it run what the reply posted. */
    private static void awaitReply(AppActivity activity, String list) throws Exception {
        // The holder read from mViewHolder must be a GraphHolder, or Field.get throws
        // IllegalArgumentException.
        Field holder = AppActivity.class.getDeclaredField("mViewHolder");
        Field histories = GraphHolder.class.getDeclaredField(list);
        holder.setAccessible(true);
        histories.setAccessible(true);
        await(() -> {
            try {
                return histories.get(holder.get(activity)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10);
        // The idle runs what the reply posted, so the chart read that follows sees the settled
        // screen.
        Screens.idle(1);
    }

    @Test
    public void tabsAndDustSizesShowTheHistoryTheServerComputed() throws Exception {
        AppServer.Record record = FarEnds.appServer().register(FarEnds.device().mac(), "a1b2c3d4e5f60718");
        Screens.storeAirCleaner(FarEnds.device().dsn(), "Living room", record.sc, record.utk);
        String mac = FarEnds.device().mac();
        LocalDate today = LocalDate.now();
        // today: a reading now, with the values the device itself reports, so its own frames keep the average
        FarEnds.appServer().seedSensorSample(mac, System.currentTimeMillis(), 23.5, 45, 600, 1, 30, 15, 10);

        AppActivity activity = Screens.start().get();
        await(() -> activity.findViewById(R.id.home_mode_cleaner).isEnabled(), 15);
        click(activity, R.id.home_mode_cleaner);
        click(activity, R.id.control_measure_detail);
        click(activity, R.id.measure_monitor_graph);

        assertTrue(activity.findViewById(R.id.tab_graph_today).isSelected());
        // Today's hourly PM10 holds only the sample seeded at the current time. Every other hour
        // stays 0.
        assertChart(activity, 2, "pm10");

        // nothing before today yet: yesterday has no rows
        click(activity, R.id.tab_graph_yesterday);
        // With no rows, the screen shows the no-data message and hides the chart container instead
        // of drawing zeros.
        await(() -> activity.findViewById(R.id.graph_no_data_message).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, activity.findViewById(R.id.graph_container).getVisibility());

        // two readings in one hour of yesterday, one in another; days of the last week and month
        LocalDate yesterday = today.minusDays(1);
        FarEnds.appServer().seedSensorSample(mac, at(yesterday, 3), 22, 40, 700, 2, 80, 40, 20);
        FarEnds.appServer().seedSensorSample(mac, at(yesterday, 3) + 60_000, 22, 40, 700, 2, 60, 30, 16);
        FarEnds.appServer().seedSensorSample(mac, at(yesterday, 17), 22, 40, 700, 2, 45, 25, 12);
        FarEnds.appServer().seedSensorSample(mac, at(today.minusDays(6), 9), 22, 40, 700, 2, 120, 70, 50);
        FarEnds.appServer().seedSensorSample(mac, at(today.minusDays(20), 9), 22, 40, 700, 2, 150, 90, 60);

        click(activity, R.id.tab_graph_week);
        assertChart(activity, 7, "pm10");
        // Switching the dust type changes which row field is plotted, pm25 here, and selects that
        // type's title.
        click(activity, R.id.graph_data_type_pm2);
        assertTrue(activity.findViewById(R.id.graph_data_type_pm2_title).isSelected());
        assertChart(activity, 7, "pm25");

        // back to the week before the month's reply comes: the reply is kept, but not drawn over the week
        activity.findViewById(R.id.tab_graph_month).performClick();
        click(activity, R.id.tab_graph_week);
        awaitReply(activity, "mMonthHistories");
        // This is compared once, with no wait: after the month list has arrived, the chart must
        // still hold the week's PM2.5 values.
        assertArrayEquals(expected(7, "pm25"), chart(activity), 0f);

        click(activity, R.id.tab_graph_month);
        // The month chart then shows with PM2.5 still the chosen type.
        assertChart(activity, 30, "pm25");
        click(activity, R.id.graph_data_type_pm1);
        assertChart(activity, 30, "pm1");

        // yesterday asks again after its empty answer
        click(activity, R.id.tab_graph_yesterday);
        assertChart(activity, 1, "pm1");
        click(activity, R.id.graph_data_type_pm10);
        assertChart(activity, 1, "pm10");
        // Once yesterday has rows, the no-data message is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.graph_no_data_message).getVisibility());
    }
}
