/*
 * Detects movement from Wi-Fi scans by remembering the BSSID of the strongest access point seen. A
 * two-minute repeating alarm checks whether that access point is still in the latest scan. A
 * scan-results broadcast only sets a flag in LocationPrefs, and the alarm handler clears that
 * flag, so each batch of results is checked once. Losing all results, or losing the remembered
 * access point, calls LocationDispatch.onMovementDetected.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.utils.Log;

import java.util.List;

public class WifiConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("WifiConnectionReceiver", "action: " + action);
		if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			LocationPrefs.putBoolean(context, "wifi_scan_res_rdy", true, null);
		} else if (action.endsWith(".location.WIFI_ALARM_ACTION")) {
			if (LocationPrefs.getBoolean(context, "wifi_scan_res_rdy", null)) {
				LocationPrefs.putBoolean(context, "wifi_scan_res_rdy", false, null);
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> scanResults = wifi.getScanResults();
				String max = LocationPrefs.getString(context, "wifi_max_rssi_ap", "", null);

				if (scanResults == null) {
					if (max.length() > 0) {
						// no scan results any more
						LocationDispatch.onMovementDetected(context);
						LocationPrefs.putString(context, "wifi_max_rssi_ap", "", null);
					}
				} else {
					// With nothing remembered, the code only records the strongest access point.
					// When the remembered one is gone, it reports movement and stores the new
					// strongest. Example: A is remembered and the scan holds B and C, with C
					// stronger; movement is reported and C is stored.
					if (max.length() > 0) {
						if (containsBssid(scanResults, max)) {
							// did not move
							return;
						}
						// moved
						LocationDispatch.onMovementDetected(context);
					}
					// A list that is not null but empty has no strongest entry, so the old BSSID
					// stays stored and the next check reports movement again.
					ScanResult strongest = findStrongestResult(scanResults);
					if (strongest != null) {
						LocationPrefs.putString(context, "wifi_max_rssi_ap", strongest.BSSID, null);
					}
				}
			}
		}
	}

	public static void startScanAlarm(Context context) {
		// FLAG_NO_CREATE yields null only when no such PendingIntent exists, so the 120000 ms
		// (two-minute) alarm is scheduled once.
		if (PendingIntent.getBroadcast(context, 0, new Intent(
				context.getPackageName() + ".location.WIFI_ALARM_ACTION"),
				PendingIntent.FLAG_NO_CREATE) == null) {
			scheduleRepeatingAlarm(context, 120000, 120000);
		}
	}

	public static void stopScanAlarm(Context context) {
		cancelAlarm(context);
	}

	private static PendingIntent getAlarmIntent(Context context) {
		Intent intent = new Intent(context.getPackageName()
				+ ".location.WIFI_ALARM_ACTION");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return sender;
	}

	private static void scheduleRepeatingAlarm(Context context, long triggerAt,
			long interval) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmIntent(context);
		if (pi != null) {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerAt, interval, pi);
		}
	}

	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmIntent(context);
		if (pi != null) {
			am.cancel(pi);
			// Cancelling the PendingIntent lets the lookup in startScanAlarm return null, so that
			// method can schedule the alarm again.
			pi.cancel();
		}
	}

	private boolean containsBssid(List list, String bssid) {
		for (Object r : list) {
			if (bssid.equals(((ScanResult) r).BSSID)) {
				return true;
			}
		}
		Log.d("WifiConnectionReceiver", bssid + "not found");
		return false;
	}

	private ScanResult findStrongestResult(List list) {
		ScanResult strongest = null;
		for (Object o : list) {
			ScanResult r = (ScanResult) o;
			if (strongest != null) {
				// compareSignalLevel is zero or more when the kept result is at least as strong,
				// so a tie keeps the earlier one. Example: levels -70, -50, -50 pick the first
				// -50.
				if (WifiManager.compareSignalLevel(strongest.level, r.level) >= 0) {
					r = strongest;
				}
			}
			strongest = r;
		}
		if (strongest != null) {
			Log.d(
					"WifiConnectionReceiver",
					String.format("%s networks|%s (%s) is strongest", list
							.size(), strongest.SSID, strongest.BSSID));
		}
		return strongest;
	}
}
