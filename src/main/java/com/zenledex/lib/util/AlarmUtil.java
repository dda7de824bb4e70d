/*
 * Schedules and cancels wake-up alarms that deliver a broadcast to AlarmReceiver, which relays
 * each one under the action passed as the alarm message. Every alarm's PendingIntent uses the
 * alarm id as its request code, and each scheduling method cancels that id before setting the new
 * time. One-shot alarms use the most exact AlarmManager call that the running Android version
 * offers.
 */
package com.zenledex.lib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmUtil {

	/**
	 * Floor for startDelayedAlram, in milliseconds: 10 * 1000 = 10 seconds.
	 */
	public static final long ALARM_MIN_DELAY = 10 * 1000;

	public static final String EXTRA_ALARM_ID = "Zenledex.Alarm.extra.ID";
	public static final String EXTRA_ALARM_TIME = "Zenledex.Alarm.extra.TIME";
	public static final String EXTRA_ALARM_WAITING_MESSAGE = "Zenledex.Alarm.extra.WAITING_MESSAGE";

    public static boolean enableAlarm(Context context, long time, int id, String alarmMessage) {
        AppTrace.d("alarmWaitingMessage:" + alarmMessage + ", time delayed:" + (time - System.currentTimeMillis()));
        // A time that is now or already past is refused by returning false, and nothing is
        // scheduled.
        if(System.currentTimeMillis() >= time) {
            AppTrace.d("time error");
            return false;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent receiveIntent = new Intent(context, AlarmReceiver.class);
        receiveIntent.putExtra(EXTRA_ALARM_TIME, time);
        receiveIntent.putExtra(EXTRA_ALARM_ID, id);
        receiveIntent.putExtra(EXTRA_ALARM_WAITING_MESSAGE, alarmMessage);
        // Using the id as the request code keeps alarms with different ids apart;
        // FLAG_UPDATE_CURRENT makes a repeat call for the same id reuse the PendingIntent with
        // these new extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, id, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent already exists at this point, so the lookup in cancelAlarm finds it
        // and clears any alarm still set for this id.
        cancelAlarm(context, id);

        // From Marshmallow, setExactAndAllowWhileIdle also fires during Doze; from KitKat,
        // setExact is needed because plain set may be deferred and batched; on older versions set
        // itself fires at the exact time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
        }

        return true;
    }

    public static boolean enableAlarmRepeating(Context context, long startAtTime, long intervalMillis, int id, String alarmMessage) {
        AppTrace.d("alarmWaitingMessage:" + alarmMessage + ", time delayed:" + (startAtTime - System.currentTimeMillis()));
        if(System.currentTimeMillis() >= startAtTime) {
            AppTrace.d("time error");
            return false;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent receiveIntent = new Intent(context, AlarmReceiver.class);
        // Repeating alarms carry no EXTRA_ALARM_TIME, so the relayed broadcast holds only the id
        // and the message.
        receiveIntent.putExtra(EXTRA_ALARM_ID, id);
        receiveIntent.putExtra(EXTRA_ALARM_WAITING_MESSAGE, alarmMessage);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, id, receiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        cancelAlarm(context, id);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startAtTime, intervalMillis, pIntent);

        return true;
    }

	public static void startDelayedAlram(Context context, long delayed, int alarmId, String delayedMessage){
		// Delays below the floor are raised to it; for example, a 3000 ms request fires after
		// 10000 ms.
		if(delayed < ALARM_MIN_DELAY){
			delayed = ALARM_MIN_DELAY;
		}

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(EXTRA_ALARM_TIME, System.currentTimeMillis() + delayed);
		intent.putExtra(EXTRA_ALARM_ID, alarmId);
		intent.putExtra(EXTRA_ALARM_WAITING_MESSAGE, delayedMessage);
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        cancelAlarm(context, alarmId);

		long time = System.currentTimeMillis() + delayed; // millisecond

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
        }
	}

	public static void cancelAlarm(Context context, int id){
        Intent intent = new Intent(context, AlarmReceiver.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent; extras take no part in the
        // match, so this bare intent finds the one scheduled under the same id.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // no pending intent means no alarm is scheduled for this id
        if (sender != null) {
            alarmManager.cancel(sender);
        }
	}
}
