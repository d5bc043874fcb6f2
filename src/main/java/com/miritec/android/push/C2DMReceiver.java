/*
 * Registers with Google's C2DM push service and turns its broadcasts into service starts or
 * notifications. setupC2DM and unregister send requests to the C2DM service. The REGISTRATION
 * reply either stores the new id under "c2dm" in the service-state preferences and hands it to the
 * app's REGISTER service, or removes the stored id. RECEIVE messages carry the short extras h, m,
 * t and u. PushNotificationMessage.getTypeCode maps t to a type: a location request starts an
 * update, located or failed results go to the USER_LOCATED service, and other known types become a
 * status bar notification.
 */
package com.miritec.android.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Extra key under which the new registration id is passed to the REGISTER service.
     */
    public static final String EXTRA_C2DM_REG_ID = "com.miritec.c2dm.REG_KEY"; //$NON-NLS-1$
    public static final String C2DM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION"; //$NON-NLS-1$
    public static final String C2DM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE"; //$NON-NLS-1$

    private static final String LOG_TAG = "C2DMReceiver"; //$NON-NLS-1$

    private static final long WAKE_LIMIT = 10000;
    private static final String SERVICE_UNAVAILABLE = "SERVICE_NOT_AVAILABLE";

    /**
     * The broadcast PendingIntent wrapping an empty intent identifies this app to C2DM. Any
     * exception is logged and swallowed, so callers such as the SMS path carry on.
     */
    public static void setupC2DM(Context ctx) {
        try {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0,
                                                                          new Intent(), 0) );
            // Sender account id is read from app resources.
            registrationIntent.putExtra("sender", ctx.getString(R.string.c2dmid));
            ctx.startService(registrationIntent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not set up C2DM", e);
        }
    }

    /**
     * Uses the same app-identifying PendingIntent as setupC2DM; unlike it, this does not catch
     * exceptions.
     */
    public static void unregister(Context ctx) {
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER"); //$NON-NLS-1$
        unregIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0) ); //$NON-NLS-1$
        ctx.startService(unregIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "Action: " + intent.getAction()); //$NON-NLS-1$
        if (C2DM_REGISTRATION_ACTION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error"); //$NON-NLS-1$
            String reg_id = intent.getStringExtra("registration_id"); //$NON-NLS-1$
            // A registration id means registration succeeded; without one (error or
            // unregistration) the stored id is removed.
            if (reg_id != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_REG"); //$NON-NLS-1$
                // Keeps the CPU on while the id is saved and the service is started; the timeout
                // releases the lock.
                wakeLock.acquire(WAKE_LIMIT);

                SharedPreferences prefs = Life360Service.getServiceState(context);
                SharedPreferences.Editor e = prefs.edit();
                e.putString("c2dm", reg_id); //$NON-NLS-1$
                // commit writes synchronously, so the id is saved before the REGISTER service is
                // started.
                e.commit();

                Intent i = new Intent(context.getPackageName() + ".service.REGISTER"); //$NON-NLS-1$
                i.putExtra(EXTRA_C2DM_REG_ID, reg_id);
                context.startService(i);
            } else {
                SharedPreferences.Editor e = Life360Service.getServiceState(context).edit();
                e.remove("c2dm"); //$NON-NLS-1$
                e.commit();
            }
        } else if (C2DM_RECEIVE_ACTION.equals(intent.getAction())) {
            String header = intent.getStringExtra("h"); //$NON-NLS-1$
            String message = intent.getStringExtra("m"); //$NON-NLS-1$
            String type = intent.getStringExtra("t"); //$NON-NLS-1$
            String uid = intent.getStringExtra("u"); //$NON-NLS-1$

            // Both the body and the type are required; the header and user id may be null.
            if (message != null && type != null) {
                int typeId = PushNotificationMessage.getTypeCode(type);
                if (typeId == PushNotificationMessage.TYPE_LOCATION_UPDATE) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_LOCATE_NOW"); //$NON-NLS-1$
                    wakeLock.acquire(WAKE_LIMIT);

                    // Sent without the urgent extra, so the service receives a plain update
                    // request.
                    Intent i = new Intent(context.getPackageName() + ".service.SEND_UPDATE"); //$NON-NLS-1$
                    context.startService(i);
                } else if (typeId == PushNotificationMessage.TYPE_USER_LOCATED ||
                        typeId == PushNotificationMessage.TYPE_USER_LOCATE_FAILED) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_C2DM_USER_LOCATED"); //$NON-NLS-1$
                    wakeLock.acquire(WAKE_LIMIT);

                    Intent i = new Intent(context.getPackageName() + ".service.USER_LOCATED"); //$NON-NLS-1$
                    i.putExtra("com.miritec.service.USER_ID", intent.getStringExtra("u")); //$NON-NLS-1$ //$NON-NLS-2$
                    // One service handles both outcomes; this boolean tells a failed locate from a
                    // successful one.
                    i.putExtra("com.miritec.service.LOCATING_FAILED", typeId == PushNotificationMessage.TYPE_USER_LOCATE_FAILED); //$NON-NLS-1$
                    context.startService(i);
                } else if (typeId != PushNotificationMessage.TYPE_UNKNOWN) {
                    // Other known types (check-in notification, check-in request, message) are
                    // shown in the status bar.
                    PushNotificationMessage push = new PushNotificationMessage(header, message, typeId, uid);
                    PushNotificationReceiver.setupStatusBarNotification(context, push);
                }
            }
        }
    }
}
