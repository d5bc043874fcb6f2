/*
 * Drives location fixes through LocationManager requests whose PendingIntent broadcasts come back
 * to this receiver: network and GPS requests each paired with a wake-up check alarm, plus a
 * passive request when background mode is on. Start methods first probe with FLAG_NO_CREATE and
 * register only when no matching PendingIntent exists, which keeps each request or alarm single;
 * stop methods find and cancel the same intents. onReceive forwards fixes to the service's
 * LOCATION_UPDATE action. When a check alarm fires, it reads the stored best fix time and accuracy
 * from the service state and either escalates to GPS or reports LOCATION_FAILED. Static helpers
 * compare, rank and judge Location objects.
 */
package com.miritec.android.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.service.Life360Service;

public class LocationDispatch extends BroadcastReceiver {

	static String LOG_TAG = "LocationDispatch";

	public static final int LOCATION_UPDATE = 0x01;
	public static final int LOCATION_ERROR = 0x09;
	/**
	 * Bit flags OR-ed together by doErrorCheck: the low bits name disabled sources, and the high
	 * bits tell whether any fix existed.
	 */
	public static final int LOCATION_ERROR_NETDISABLED = 0x01;
	public static final int LOCATION_ERROR_WIFIOFF = 0x02;
	public static final int LOCATION_ERROR_GPSOFF = 0x04;
	public static final int LOCATION_ERROR_INACCURATE = 0x1000000;
	public static final int LOCATION_ERROR_UNAVAILABLE = 0x2000000;

	/**
	 * In meters, the unit of Location.getAccuracy().
	 */
	public static final float ACCEPTABLE_ACCURACY_THRESHOLD = 50f;
	public static final String GPS_PROVIDER_CHECK = "com.miritec.location.PROVIDER_CHECK_GPS";
	public static final String NETWORK_PROVIDER_CHECK = "com.miritec.location.PROVIDER_CHECK_NET";
	/**
	 * Alarm delays in milliseconds: 60 s for the GPS check and 30 s for the network check.
	 */
	public static final int GPS_PROVIDER_TIMEOUT = 60000;
	public static final int NETWORK_PROVIDER_TIMEOUT = 30000;

	/**
	 * A fix older than 90 s counts as stale.
	 */
	public static final int FRESH_LOCATION_THRESHOLD = 90000;

	/**
	 * Zero minimum time and distance, so every fix a provider produces is delivered.
	 */
	private final static int MIN_LOCATION_INTERVAL = 0;
	private final static int DISTANCE_THRESHOLD = 0;

	private final static String LOCATION_GPS_ACTION = "com.miritec.location.LOCATION_GPS_UPDATE";
	private final static String LOCATION_NETWORK_ACTION = "com.miritec.location.LOCATION_NETWORK_UPDATE";
	private final static String LOCATION_PASSIVE_ACTION = "com.miritec.location.LOCATION_PASSIVE_UPDATE";

	/**
	 * Each LOCATION_FAILED start takes a partial wake lock that releases itself after 10 s,
	 * keeping the CPU up while the service starts.
	 */
	private static final int WAKE_LIMIT = 10000;

	public static void startPassive(Context context) {

		LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) == false) {
			return; // We cannot use this
		}

		PendingIntent locIntent;
		Intent loc_update = new Intent(LOCATION_PASSIVE_ACTION);

		// FLAG_NO_CREATE returns null unless a matching intent already exists, so the passive
		// request is registered only once.
		locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_NO_CREATE);
		if (locIntent == null) {
			Settings settings = Settings.loadSettings(context);

			// Passive updates are requested only when background mode is enabled in Settings.
			if (settings.backgroundEnable) {
				Log.v(LOG_TAG, "Start Passive");
				locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_UPDATE_CURRENT);
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_LOCATION_INTERVAL, DISTANCE_THRESHOLD, locIntent);
			}
		}
	}

	public static void startLocating(Context context, boolean delayGPS) {

		Log.v(LOG_TAG, "Start locating");

		PendingIntent locIntent;
		LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
		{
			Intent loc_update = new Intent(LOCATION_NETWORK_ACTION);

			// The network check alarm is armed only together with a new network request, so
			// repeated calls do not push the deadline back.
			locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_NO_CREATE);
			if (locIntent == null) {
				locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_UPDATE_CURRENT);

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_LOCATION_INTERVAL, DISTANCE_THRESHOLD,
						locIntent);

				Log.v(LOG_TAG, "Setting network provider check");

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent network_check = new Intent(NETWORK_PROVIDER_CHECK);
				PendingIntent checkNetIntent = PendingIntent.getBroadcast(context, 0, network_check, PendingIntent.FLAG_UPDATE_CURRENT);
				// Wakes the device 30 s later with NETWORK_PROVIDER_CHECK, which onReceive
				// handles.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + NETWORK_PROVIDER_TIMEOUT, checkNetIntent);
			}
		}

		// GPS starts now unless delayGPS is set and the network provider is on; for example,
		// delayGPS=true with the network disabled still starts GPS.
		if (!delayGPS || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			startGPS(context);
		final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// With both providers off, no fix can come, so LOCATION_FAILED is sent immediately.
		if (isGpsEnabled == false && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
			Log.v(LOG_TAG, "No services available, Location failed");
			PowerManager m = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock w = m.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed1");
			w.acquire(WAKE_LIMIT);
			Intent loc_failed = new Intent(context.getPackageName() + ".service.LOCATION_FAILED");
			context.startService(loc_failed);
		}
	}

	/**
	 * Builds an error mask: for example, a null fix with GPS and wifi off gives
	 * 0x2000000|0x04|0x02 = 0x2000006. Any non-null fix sets the INACCURATE flag, and this method
	 * never checks its accuracy.
	 */
	public static int doErrorCheck(Context context, Location locationBest) {

		int flags = 0;

		if (locationBest == null) {
			flags |= LOCATION_ERROR_UNAVAILABLE;
		}
		else {
			flags |= LOCATION_ERROR_INACCURATE;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)
			flags |= LOCATION_ERROR_NETDISABLED;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
			flags |= LOCATION_ERROR_GPSOFF;

		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Without a WifiManager, the wifi flag is never set.
		if (manager == null)
			return flags;
		if (manager.isWifiEnabled() == false)
			flags |= LOCATION_ERROR_WIFIOFF;

		return flags;
	}

	// Stops background Locating from happening
	public static void stopPassive(Context context) {

		LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) == false)
			return; // We have not started it.
		{
			Intent loc_update = new Intent(LOCATION_PASSIVE_ACTION);
			PendingIntent locIntent;
			locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_NO_CREATE);
			if (locIntent == null)
				return; // We have not started it.
			// Both removal and cancel are needed so a later FLAG_NO_CREATE probe returns null and
			// startPassive can register again.
			locationManager.removeUpdates(locIntent);
			locIntent.cancel();
		}
	}

	/**
	 * Removes the network request, cancels its check alarm, then does the same for GPS via
	 * stopGPS; the passive request is left running.
	 */
	public static void stopLocating(Context context) {

		Log.v(LOG_TAG, "Stop locating");

		{
			PendingIntent locIntent;
			LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
			{
				Intent loc_update = new Intent(LOCATION_NETWORK_ACTION);

				locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_NO_CREATE);
				if (locIntent != null) {
					locationManager.removeUpdates(locIntent);
					locIntent.cancel();
				}
			}

			{
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent network_check = new Intent(NETWORK_PROVIDER_CHECK);
				PendingIntent checkIntent = PendingIntent.getBroadcast(context, 0, network_check, PendingIntent.FLAG_NO_CREATE);
				if (checkIntent != null) {
					alarmManager.cancel(checkIntent);
					checkIntent.cancel();
				}
			}

			stopGPS(context);
		}
	}

	/**
	 * Same register-once pattern as the network path, and it also stores the wall-clock start time
	 * as lastGPSStart in the service state.
	 */
	private static void startGPS(Context context) {

		Log.v(LOG_TAG, "Start GPS");

		{
			LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
			Intent loc_update = new Intent(LOCATION_GPS_ACTION);
			PendingIntent locIntent;

			locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_NO_CREATE);
			if (locIntent == null) {
				locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_UPDATE_CURRENT);

				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_LOCATION_INTERVAL, DISTANCE_THRESHOLD, locIntent);

				SharedPreferences _serviceState = Life360Service.getServiceState(context);
				SharedPreferences.Editor _editState = _serviceState.edit();
				_editState.putLong("lastGPSStart", System.currentTimeMillis());
				// commit() writes synchronously, so the time is saved before the alarm is set.
				_editState.commit();

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent gps_check = new Intent(GPS_PROVIDER_CHECK);
				PendingIntent checkGpsIntent = PendingIntent.getBroadcast(context, 0, gps_check, PendingIntent.FLAG_UPDATE_CURRENT);
				// Wakes the device 60 s later with GPS_PROVIDER_CHECK.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GPS_PROVIDER_TIMEOUT, checkGpsIntent);
			}
		}
	}

	/**
	 * Undoes startGPS: removes the GPS request and cancels its check alarm, each only if it
	 * exists.
	 */
	public static void stopGPS(Context context) {

		Log.v(LOG_TAG, "Stop GPS");

		{
			PendingIntent locIntent;
			LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);
			{
				Intent loc_update = new Intent(LOCATION_GPS_ACTION);

				locIntent = PendingIntent.getBroadcast(context, 0, loc_update, PendingIntent.FLAG_NO_CREATE);
				if (locIntent != null) {
					locationManager.removeUpdates(locIntent);
					locIntent.cancel();
				}
			}

			{
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent gps_check = new Intent(GPS_PROVIDER_CHECK);
				PendingIntent checkIntent = PendingIntent.getBroadcast(context, 0, gps_check, PendingIntent.FLAG_NO_CREATE);
				if (checkIntent != null) {
					alarmManager.cancel(checkIntent);
					checkIntent.cancel();
				}
			}
		}
	}

	// The cell or the strongest wifi access point changed: the phone moved, so its location is sent now.
	public static void onMovementDetected(Context context) {
		UpdateDispatch.startUpdates(context, false);
	}

	public static void onLocationAlarm(Context context) {
		UpdateDispatch.startUpdates(context, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.v(LOG_TAG, "Action: " + intent.getAction());

		// Once the user is not authorized, any broadcast shuts down all requests, including
		// passive, and nothing is forwarded.
		if (Life360Service.isAuthorized(context) == false) {
			stopLocating(context);
			stopPassive(context);
		}
		else {

			String _action = intent.getAction();

			if (_action.equals(LOCATION_NETWORK_ACTION) || _action.equals(LOCATION_GPS_ACTION) || _action.equals(LOCATION_PASSIVE_ACTION)) {

				// Broadcasts on these actions that carry no fix extra are dropped.
				Location loc = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
				if (loc != null) {
					Intent loc_update = new Intent(context.getPackageName() + ".service.LOCATION_UPDATE");
					// All extras are copied, so the service reads the fix under the same
					// KEY_LOCATION_CHANGED key.
					loc_update.putExtras(intent.getExtras());
					context.startService(loc_update);
				}
			}
			else if (_action.equals(NETWORK_PROVIDER_CHECK)) {

				SharedPreferences _serviceState = Life360Service.getServiceState(context);
				// Defaults of 0 and 51f make a missing stored fix count as both stale and worse
				// than 50 m, which forces escalation.
				long locationTimeStamp = _serviceState.getLong("bestLocationTime", 0);
				float locationAccuracy = _serviceState.getFloat("bestLocationAccuracy", 51f);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent network_check = new Intent(NETWORK_PROVIDER_CHECK);
				PendingIntent checkNetIntent = PendingIntent.getBroadcast(context, 0, network_check, PendingIntent.FLAG_NO_CREATE);

				// Cancelling the fired alarm's intent makes isLocationCheckRunning stop reporting
				// this check.
				if (checkNetIntent != null) {
					alarmManager.cancel(checkNetIntent);
					checkNetIntent.cancel();
				}

				// Escalates if the best fix is older than 60 s (the GPS timeout, not the network
				// one) or worse than 50 m. For example, 40 s at 80 m escalates, while 40 s at 30 m
				// does nothing.
				if ((System.currentTimeMillis() - locationTimeStamp) > GPS_PROVIDER_TIMEOUT || locationAccuracy > ACCEPTABLE_ACCURACY_THRESHOLD) {

					LocationManager locationManager = (LocationManager) context.getSystemService(Life360Service.LOCATION_SERVICE);

					// startGPS arms its own 60 s GPS check; with GPS off, nothing better can
					// arrive, so the failure is reported.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
						startGPS(context);
					}
					else {
						PowerManager m = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock w = m.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed2");
						w.acquire(WAKE_LIMIT);

						Intent loc_failed = new Intent(context.getPackageName() + ".service.LOCATION_FAILED");
						context.startService(loc_failed);
					}
				}
			}
			else if (_action.equals(GPS_PROVIDER_CHECK)) {

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent gps_check = new Intent(GPS_PROVIDER_CHECK);
				PendingIntent checkGpsIntent = PendingIntent.getBroadcast(context, 0, gps_check, PendingIntent.FLAG_NO_CREATE);

				if (checkGpsIntent != null) {
					alarmManager.cancel(checkGpsIntent);
					checkGpsIntent.cancel();
				}

				SharedPreferences _serviceState = Life360Service.getServiceState(context);
				long locationTimeStamp = _serviceState.getLong("bestLocationTime", 0);
				float locationAccuracy = _serviceState.getFloat("bestLocationAccuracy", 51f);

				// The GPS check allows twice the timeout, 120 s. For example, a fix 100 s old at
				// 20 m passes and no failure is sent.
				if ((System.currentTimeMillis() - locationTimeStamp) > GPS_PROVIDER_TIMEOUT * 2 || locationAccuracy > ACCEPTABLE_ACCURACY_THRESHOLD) {

					PowerManager m = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock w = m.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed3");
					w.acquire(WAKE_LIMIT);

					Intent loc_failed = new Intent(context.getPackageName() + ".service.LOCATION_FAILED");
					context.startService(loc_failed);
				}
			}
		}
	}

	/**
	 * Returns true while either check alarm's PendingIntent still exists, meaning a network or GPS
	 * check is pending.
	 */
	public static boolean isLocationCheckRunning(Context context) {

		{
			Intent inte = new Intent(NETWORK_PROVIDER_CHECK);
			PendingIntent checkNetIntent = PendingIntent.getBroadcast(context, 0, inte, PendingIntent.FLAG_NO_CREATE);
			if (checkNetIntent != null) {
				return true;
			}
		}
		{
			Intent inte = new Intent(GPS_PROVIDER_CHECK);
			PendingIntent checkGpsIntent = PendingIntent.getBroadcast(context, 0, inte, PendingIntent.FLAG_NO_CREATE);
			if (checkGpsIntent != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches on exact latitude, longitude and accuracy, ignoring time and provider; two nulls
	 * match through the == test.
	 */
	public static boolean sameLocation(Location l1, Location l2) {

		if (l1 == l2) {
			return true;
		}

		if (l1 == null || l2 == null)
			return false;

		if (l1.getLatitude() == l2.getLatitude() && l1.getLongitude() == l2.getLongitude() && l1.getAccuracy() == l2.getAccuracy()) {
			return true;
		}

		return false;
	}

	// Return the best location in terms of qualities.
	public static Location bestLocation(Location locationBest, Location locationNew) {

		// If either side is null, the other is returned, so two nulls give null.
		if (locationBest == null) {
			return locationNew;
		}

		if (locationNew == null) {
			return locationBest;
		}

		Location oldLocation;
		Location newLocation;

		// On equal times, locationNew is treated as the newer fix.
		if (locationBest.getTime() > locationNew.getTime()) {
			newLocation = locationBest;
			oldLocation = locationNew;
		}
		else {
			newLocation = locationNew;
			oldLocation = locationBest;
		}

		// The newer fix wins if it is more accurate, more than 90 s newer, or distant. Example: an
		// old fix at 20 m accuracy, a newer one at 40 m accuracy 30 s later, 10 m apart; isDistant
		// compares 10 m with 30 m and 15 m and finds it not distant, so the older fix is kept.
		if ((newLocation.getAccuracy() < oldLocation.getAccuracy()) || (newLocation.getTime() - oldLocation.getTime() > FRESH_LOCATION_THRESHOLD)
				|| LocationDispatch.isDistant(newLocation, oldLocation)) {
			return newLocation;
		}

		return oldLocation;
	}

	public static boolean isLocationAcceptable(Location locationBest) {

		if (locationBest == null) {
			return false;
		}

		// The age uses the wall clock against Location.getTime(); the fix must be at most 90 s old
		// and at most 50 m accurate.
		long timeGap = System.currentTimeMillis() - locationBest.getTime();
		if (timeGap <= FRESH_LOCATION_THRESHOLD && (locationBest.getAccuracy() <= ACCEPTABLE_ACCURACY_THRESHOLD)) {
			return true;
		}

		return false;
	}

	public static boolean isDistant(Location newLocation, Location oldLocation) {

		final double deltaDistance = 0.75;

		final float distance = newLocation.distanceTo(oldLocation);
		// Distant when the separation exceeds 75% of either accuracy radius, so the smaller radius
		// decides: radii of 100 m and 20 m give a 15 m threshold.
		boolean isDistant = (distance > (newLocation.getAccuracy() * deltaDistance)) || (distance > (oldLocation.getAccuracy() * deltaDistance));

		return isDistant;
	}

	/** The better of the network and GPS providers' last fixes, or null when neither has one. */
	public static Location getLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The network fix goes in as locationBest, so when both fixes have the same time the GPS
		// fix counts as newer.
		return bestLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
				locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
	}
}
