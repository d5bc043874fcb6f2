/*
 * Schedules and cancels a single wakeup alarm whose broadcast comes back to onReceive and is
 * handed to LocationDispatch.onLocationAlarm.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.utils.Log;

public class LocationAlarmManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("LocationAlarmManager", "action: " + intent.getAction());
		if (intent.getAction().endsWith(".location.LOCATION_ALARM_ACTION")) {
			LocationDispatch.onLocationAlarm(context);
		}

	}

	public static void scheduleAlarm(Context context, long whenMillis) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The trigger time is read on the elapsed-since-boot clock. Every call builds an equal
		// PendingIntent, so a new call replaces any alarm still pending instead of adding a second
		// one.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, whenMillis, getAlarmIntent(context));
	}

	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmIntent(context);
		if (pi != null) {
			am.cancel(pi);
		}
	}

	private static PendingIntent getAlarmIntent(Context context) {
		// Request code 0 and this action make scheduleAlarm and cancelAlarm resolve the same
		// PendingIntent, and onReceive matches the action by its suffix.
		Intent intent = new Intent(context.getPackageName()
				+ ".location.LOCATION_ALARM_ACTION");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return sender;
	}
}
