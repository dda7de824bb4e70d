/*
 * Receives the alarm broadcasts that AlarmUtil schedules and re-sends each one as a new broadcast.
 * The new broadcast's action is the alarm's waiting-message extra, and it carries every extra of
 * the received intent, such as the alarm id and time.
 */
package com.zenledex.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	/* This method is called when the BroadcastReceiver is receiving
	 * Intent broadcasts.
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent receiveIntent) {
		if(receiveIntent != null) {
			String action = receiveIntent.getStringExtra(AlarmUtil.EXTRA_ALARM_WAITING_MESSAGE);
			// No message means there is no action to relay, so the alarm is dropped.
			if(action != null) {
				Intent sendBroadcast = new Intent();
				sendBroadcast.setAction(action);
				sendBroadcast.putExtras(receiveIntent);

				AppTrace.d("sendBroadcast Action:" + sendBroadcast.getAction());
				context.sendBroadcast(sendBroadcast);
			}
		}
	}
}
