/*
 * Keeps a repeating wake-up alarm that drives location updates, and cancels it when background
 * updates are off or the app is not authorized. The alarm broadcasts SEND_UPDATE back to
 * onReceive, which starts or stops updates according to the saved settings. System events
 * (connectivity, power, dock, screen on, location providers changed) either start updates now or
 * re-time the alarm from the age of the last saved location. startUpdates, resetUpdates and
 * stopUpdates all use the one PendingIntent from getStartUpdatingIntent, so an alarm set by one is
 * the alarm replaced or cancelled by another.
 */
package com.miritec.android.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;

import com.miritec.android.data.Settings;
import com.miritec.android.location.CellLocationManager;
import com.miritec.android.location.WifiConnectionReceiver;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

public class UpdateDispatch extends BroadcastReceiver {

    private static final String LOG_TAG = "UpdateDispatch"; //$NON-NLS-1$
    public final static String SEND_UPDATE = "com.miritec.update.SEND_UPDATE"; //$NON-NLS-1$
    public final static String UPDATE_SENT = "com.miritec.update.UPDATE_SENT";   //$NON-NLS-1$
    public final static String UPDATE_FAILED = "com.miritec.update.UPDATE_FAILED";   //$NON-NLS-1$

    /**
     * Timeout in milliseconds for each wake lock taken here; acquire(timeout) releases the lock by
     * itself after 10 seconds.
     */
    private final static int WAKE_LIMIT = 10000;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(LOG_TAG, "Action: " + intent.getAction()); //$NON-NLS-1$

        // SEND_UPDATE is what the repeating alarm fires, so settings are checked again on every
        // firing and turning background updates off stops the alarm at its next tick.
        if (SEND_UPDATE.equals(intent.getAction())) {
            Settings settings = Settings.loadSettings(context);
            if (!settings.backgroundEnable) {
                stopUpdates(context);
            } else {
                // The alarm's own intent carries no extras, so alarm firings pass false here; only
                // other senders of SEND_UPDATE can make an update urgent.
                startUpdates(context, intent.getBooleanExtra("com.miritec.service.LOCATION_URGENT", false)); //$NON-NLS-1$
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) ||
                intent.getAction().equals(Intent.ACTION_DOCK_EVENT) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_ON) || LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            // With no active network, or one that is neither connected nor connecting, the event
            // is ignored and the alarm is left as it was.
            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = connectManager.getActiveNetworkInfo();
            if (activeNet != null && activeNet.isConnectedOrConnecting()) {
                Settings settings = Settings.loadSettings(context);
                SharedPreferences serviceState = Life360Service.getServiceState(context);
                // Milliseconds since the last saved location; if none was ever saved, the default
                // is now, giving about 0, so no immediate update. Example: frequency 900000 and
                // last save 1200000 ms ago gives 1200000 > 900000, so startUpdates runs.
                long timeDiff = System.currentTimeMillis() - serviceState.getLong("lastSavedLocation", System.currentTimeMillis()); //$NON-NLS-1$
                if (settings.backgroundEnable && timeDiff > settings.frequency) {
                    startUpdates(context, false);
                } else {
                    // This branch is also taken when background updates are off; resetUpdates then
                    // schedules nothing.
                    resetUpdates(context);
                }
            }
        }

    }

    /**
     * Starts one update through the service right away and re-arms the repeating alarm so that the
     * next update comes one full period later.
     */
    public static void startUpdates(Context context, boolean urgent) {
        Log.v(LOG_TAG, "startUpdates"); //$NON-NLS-1$

        Settings settings = Settings.loadSettings(context);

        // Without authorization, all scheduling is torn down and no update is started.
        if (!Life360Service.isAuthorized(context)) {
            stopUpdates(context);
            return;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running for up to WAKE_LIMIT so the service can start before the device
        // sleeps again.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Life360 - Update");
        wakeLock.acquire(WAKE_LIMIT);

        // The action is built from the package name, so it targets this app's service.
        Intent i = new Intent(context.getPackageName() + ".service.SEND_UPDATE");
        i.putExtra("com.miritec.service.LOCATION_URGENT", urgent); //$NON-NLS-1$
        context.startService(i);

        // FLAG_UPDATE_CURRENT returns the same token each time, so setRepeating replaces any
        // earlier alarm instead of adding a second one.
        PendingIntent pendingStartUpdating = getStartUpdatingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
        // the first firing is a whole period away because an update was just started.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + settings.frequency,
                settings.frequency,
                pendingStartUpdating);

        CellLocationManager.start(context);
        WifiConnectionReceiver.startScanAlarm(context);
    }

    public static void stopUpdates(Context context) {
        Log.v(LOG_TAG, "Stop updates"); //$NON-NLS-1$

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // FLAG_NO_CREATE returns null when no such PendingIntent exists, in which case there is no
        // alarm to cancel.
        PendingIntent pendingStartUpdating = getStartUpdatingIntent(context, PendingIntent.FLAG_NO_CREATE);

        if (pendingStartUpdating != null) {
            alarmManager.cancel(pendingStartUpdating);
            // Cancelling the token itself also makes later FLAG_NO_CREATE lookups return null.
            pendingStartUpdating.cancel();
        }
        // The cell and Wi-Fi helpers are stopped even when no alarm was found.
        CellLocationManager.stop(context);
        WifiConnectionReceiver.stopScanAlarm(context);
    }

    /**
     * Re-times the repeating alarm without starting an update now, so that the next firing comes
     * one period after the last saved location.
     */
    public static void resetUpdates(Context context) {
        Log.v(LOG_TAG, "Reset updates"); //$NON-NLS-1$

        if (!Life360Service.isAuthorized(context)) {
            stopUpdates(context);
            return;
        }

        Settings settings = Settings.loadSettings(context);

        if (settings.backgroundEnable) {
            SharedPreferences serviceState = Life360Service.getServiceState(context);
            long timeDiff = System.currentTimeMillis() - serviceState.getLong("lastSavedLocation", System.currentTimeMillis()); //$NON-NLS-1$

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // First delay is frequency minus the time elapsed, clamped to 0..frequency. Example:
            // frequency 900000 with the last save 300000 ms ago gives 600000. If more than a
            // period has passed, the delay is 0; a negative timeDiff (wall clock moved back) is
            // capped at one period.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + Math.min(Math.max(0, settings.frequency - timeDiff), settings.frequency),
                    settings.frequency,
                    getStartUpdatingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Request code 0 and the action alone identify the token, and PendingIntent matching ignores
     * extras, so every caller gets the same alarm token.
     */
    private static PendingIntent getStartUpdatingIntent(Context context, int flags) {
        Intent intent = new Intent(SEND_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

}
