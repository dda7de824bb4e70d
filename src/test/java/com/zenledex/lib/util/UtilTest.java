/*
 * Robolectric tests for the utility classes. An alarm set through AlarmUtil is fired through the
 * shadow alarm manager and must come back as a broadcast that carries its id and time. A fake
 * media provider feeds AlertSoundManager's sound list, and playing an alert is checked against the
 * shadow media player and vibrator. Weather feeds from test resources are parsed, and integer
 * parsing, splitting a range into days across time zones, and duration text are checked.
 */
package com.zenledex.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void alarmComesBackAsTheBroadcastOfItsMessage() {
        // The receiver is registered for the same action string the alarm is given, so firing the
        // alarm delivers into this list.
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("test.FILTER_CHECK"));
        // One minute ahead, so the alarm lies in the future; the shadow lets the test fire it
        // without waiting.
        long time = System.currentTimeMillis() + 60000;
        assertTrue(AlarmUtil.enableAlarm(context, time, 7, "test.FILTER_CHECK"));

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(time, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing posts the broadcast to the main looper, and idling the looper delivers it before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The id 7 and the trigger time must come back as extras on the broadcast intent.
        assertEquals(7, received.get(0).getIntExtra(AlarmUtil.EXTRA_ALARM_ID, 0));
        assertEquals(time, received.get(0).getLongExtra(AlarmUtil.EXTRA_ALARM_TIME, 0));
    }

    /** The media store as RingtoneManager asks it: one built-in sound of each type asked for. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The columns are whatever RingtoneManager asks for, and each row supplies four values
            // in that column order.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String type : new String[] {"ringtone", "notification", "alarm"}) {
                // Only internal-storage queries whose selection names is_ringtone, is_notification
                // or is_alarm get a row, so each type asked for yields one sound.
                if (uri.getPath().startsWith("/internal/") && where.contains("is_" + type)) {
                    // The first value is the type name's length: ringtone 8, notification 12,
                    // alarm 5. Those numbers reappear at the ends of the expected URIs, so that
                    // column serves as the sound's id.
                    cursor.addRow(new Object[] {type.length(), type, uri.toString(), type});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void soundsOfAllTypesAreListed() {
        // Registers the fake under the "media" authority so that RingtoneManager's media store
        // queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        // 7 is TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4 combined, so all three types
        // are asked for. The leading numbers in the expected string are those same constants.
        String sounds = AlertSoundManager.getSounds(context, 7).stream()
                .map(sound -> sound.type + " " + sound.title + " " + sound.uri)
                .collect(Collectors.joining(", "));
        assertEquals("1 ringtone content://media/internal/audio/media/8, "
                + "2 notification content://media/internal/audio/media/12, "
                + "4 alarm content://media/internal/audio/media/5", sounds);
    }

    @Test
    public void alertPlaysTheSoundOfItsTypeAndVibrates() throws Exception {
        // Registers the default alarm sound as playable media, 1000 ms long with no preparation
        // delay, so that the shadow player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player the manager creates, so the test can check that the first one is
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowVibrator vibrator = shadowOf(context.getSystemService(Vibrator.class));
        AlertSoundManager alert = new AlertSoundManager(context);

        alert.playAlert(RingtoneManager.TYPE_ALARM, true);
        assertTrue(players.get(0).isPlaying());
        // The pattern waits 0 ms, vibrates for 300 ms, then pauses for 1000 ms.
        assertArrayEquals(new long[] {0, 300, 1000}, vibrator.getPattern());
        alert.stopAlert();
        assertTrue(vibrator.isCancelled());
        // a sound that cannot be opened leaves the vibration alone
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new IOException());
        // The notification sound throws IOException when opened, yet vibration must still start.
        alert.playAlert(RingtoneManager.TYPE_NOTIFICATION, true);
        assertTrue(vibrator.isVibrating());
        // Stopping must cancel the vibrator even when no sound is playing.
        alert.stopAlert();
        assertTrue(vibrator.isCancelled());
        // the app may vibrate
        String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Vibrating needs the VIBRATE permission in the manifest, read here from the package's
        // requested permissions.
        assertTrue(Arrays.asList(permissions).contains(Manifest.permission.VIBRATE));
    }

    private String feed(String name) throws Exception {
        // Reads a resource that sits beside this class's package, as UTF-8 text.
        return new String(getClass().getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void dayAndWeekFeedsAreParsed() throws Exception {
        List<WeatherUtil.DayWeather> day = WeatherUtil.parseDayWeather(feed("weather-day.xml"));
        // The first entry's full toString pins every parsed field; the second entry is checked
        // only for hour, English weather and rainfall.
        assertEquals("DayWeather{hour=18, dayIndex=0, temp=21.5, tempMax=24.0, tempMin=-999.0, skyCode=3, "
                + "precipitationCode=0, weatherKor='구름 많음', weatherEn='Mostly Cloudy', rainRatio=20.0, "
                + "humidity=55.0, rainFall=0.0, snowFall=0.0, windSpeed=2.4, windDirection=5, "
                + "windDirectionKor='남서', windDirectionEn='SW'}", day.get(0).toString());
        assertEquals("21 Rain 5.0", day.get(1).getHour() + " " + day.get(1).getWeatherEn() + " " + day.get(1).getRainFall());
        assertEquals(2, day.size());

        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        // The region argument filters the week feed: one region has two half-day entries and
        // another has only one.
        String week = WeatherUtil.parseWeekWeather(feed("weather-week.xml"), "부산").stream()
                .map(w -> format.format(w.getDate()) + " " + w.getWeather() + " " + w.getTempMin() + "~"
                        + w.getTempMax() + " " + w.getReliability())
                .collect(Collectors.joining(", "));
        assertEquals("05-05 00:00 흐리고 비 15.0~20.0 1, 05-05 12:00 구름많음 14.0~23.0 2", week);
        assertEquals(1, WeatherUtil.parseWeekWeather(feed("weather-week.xml"), "창원").size());
        // callers outside the package get the week feed through it
        assertTrue(Modifier.isPublic(WeatherUtil.WeekWeatherCallback.class.getModifiers()));
    }

    @Test
    public void integerTextKeepsLargeValues() {
        // Nine digits fit in an int; a decimal string is rounded to the nearest integer, 2.5 going
        // up to 3.
        assertEquals(123456789, TextUtil.parseInt("123456789"));
        assertEquals(3, TextUtil.parseInt("2.5"));
    }

    @Test
    public void dayBoundsSplitARangeAtTheZonesMidnightsAndDurationsRead() {
        // The zone decides where each local midnight falls, and the span is cut at each one. Every
        // piece but the last ends one millisecond before the next midnight.
        TimeZone seoul = TimeZone.getTimeZone("Asia/Seoul");
        // 2024-05-03 05:00 to 2024-05-01 10:00 in Seoul, given the wrong way round
        String bounds = TimeUtil.getDayBounds(seoul, 1714680000000L, 1714525200000L).stream()
                .map(b -> TimeUtil.toString(b.getFrom(), "dd HH:mm", seoul) + "~"
                        + TimeUtil.toString(b.getTo(), "dd HH:mm:ss.SSS", seoul))
                .collect(Collectors.joining(", "));
        // The first piece starts at the range's start and the last piece ends exactly at its end,
        // with whole days in between.
        assertEquals("01 10:00~01 23:59:59.999, 02 00:00~02 23:59:59.999, 03 00:00~03 05:00:00.000", bounds);
        // Berlin's 23-hour day 2024-03-31 and 25-hour day 2024-10-27, each from noon before to 06:00 after
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // Across a daylight saving change the cuts must still fall on local midnights, not on
        // fixed 24-hour steps.
        for (long[] range : new long[][] {{1711796400000L, 1711944000000L}, {1729936800000L, 1730091600000L}}) {
            bounds = TimeUtil.getDayBounds(berlin, range[0], range[1]).stream()
                    .map(b -> TimeUtil.toString(b.getFrom(), "HH:mm", berlin) + "~"
                            + TimeUtil.toString(b.getTo(), "HH:mm:ss.SSS", berlin))
                    .collect(Collectors.joining(", "));
            assertEquals("12:00~23:59:59.999, 00:00~23:59:59.999, 00:00~06:00:00.000", bounds);
        }
        // 90061000 ms is 90061 s, which is 25 h (90000 s) plus 61 s, so 1 min 1 s. Only hours and
        // minutes are shown, and the leftover second is dropped.
        assertEquals("25h 1m", new TimeUtil.TimeDuration(90061000).getDisplayTime("h", "m", "s"));
    }
}
