/*
 * Uses incoming SMS as a second push channel alongside C2DM. Texts whose normalized sender matches
 * the sms_sender_checking resource are parsed as JSON into a PushNotificationMessage and
 * dispatched like C2DM pushes. A location request starts an update, located or failed results go
 * to the USER_LOCATED service, and other known types become a notification. After a parsed
 * message, C2DM registration is requested again, and the matching SMS broadcast is aborted.
 * setupStatusBarNotification is shared with C2DMReceiver.
 */
package com.miritec.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.miritec.android.communication.http.requests.Checkin;
import com.miritec.android.safetymap.R;
import com.miritec.android.utils.CompatUtils;
import com.miritec.android.utils.Log;

import org.json.JSONException;

public class PushNotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "PushNotificationReceiver"; //$NON-NLS-1$

    public static final String ACTION_SMS = "android.provider.Telephony.SMS_RECEIVED"; //$NON-NLS-1$
    /**
     * Extras put on the notification's view intent so that the opened screen knows the message
     * type and user.
     */
    public static final String EXTRA_TYPE = "com.miritec.push.TYPE";  //$NON-NLS-1$
    public static final String EXTRA_USER_ID = "com.miritec.push.USER_ID";  //$NON-NLS-1$

    private static final long WAKE_LIMIT = 10000;
    /**
     * All notifications share this id, so each new one replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_SMS)) {
           onSmsReceived(context, intent);
        }
    }

    private void onSmsReceived(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // "pdus" holds the raw SMS parts; CompatUtils turns them into a sender and body, and a
            // null result ends processing.
            Object[] pdus = (Object[]) bundle.get("pdus");
            CompatUtils.SMSMessage smsMessage = CompatUtils.getSMSMessage(pdus);
            if (smsMessage == null) return;

            String phoneNumber = smsMessage.getSender();
            String message = smsMessage.getBody();
            if (phoneNumber != null && message != null) {
                //normalize phone number
                phoneNumber = phoneNumber.replaceAll("^\\+", "").replaceAll("^1", "").replaceAll("\\D",
                                                                                                 "");

                // Texts from any other sender are left alone and still reach other receivers.
                if(phoneNumber.equalsIgnoreCase(context.getResources().getString(R.string.sms_sender_checking))) {
                    PushNotificationMessage push;
                    try {
                        push = PushNotificationMessage.parse(message);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Failed to parse incoming sms", e);
                        // Returning here skips abortBroadcast, so a malformed text from the
                        // matching sender is still delivered to other receivers.
                        return;
                    }

                    // A null result (unknown type) skips dispatch, but the broadcast is still
                    // aborted below.
                    if (push != null) {
                        if (push.getType() == PushNotificationMessage.TYPE_LOCATION_UPDATE) {
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_PUSH_LOCATE_NOW"); //$NON-NLS-1$
                            wakeLock.acquire(WAKE_LIMIT);

                            Intent i = new Intent(context.getPackageName() + ".service.SEND_UPDATE");
                            context.startService(i);
                        } else if (push.getType() == PushNotificationMessage.TYPE_USER_LOCATED ||
                                push.getType() == PushNotificationMessage.TYPE_USER_LOCATE_FAILED) {
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Life360_PUSH_USER_LOCATED"); //$NON-NLS-1$
                            wakeLock.acquire(WAKE_LIMIT);

                            Intent i = new Intent(context.getPackageName() + ".service.USER_LOCATED"); //$NON-NLS-1$
                            i.putExtra("com.miritec.service.USER_ID", push.getUid()); //$NON-NLS-1$
                            i.putExtra("com.miritec.service.LOCATING_FAILED", push.getType() == PushNotificationMessage.TYPE_USER_LOCATE_FAILED); //$NON-NLS-1$
                            context.startService(i);
                         } else if (push.getType() != PushNotificationMessage.TYPE_UNKNOWN){
                            setupStatusBarNotification(context, push);
                         }

                        // Each valid SMS push also requests C2DM registration again; setupC2DM
                        // catches its own exceptions, so this cannot stop the abort below.
                        C2DMReceiver.setupC2DM(context);
                    }

                    // abortBroadcast only works for ordered broadcasts, and SMS_RECEIVED is
                    // delivered as one.
                    abortBroadcast(); //don't let others get this intent
                }
            }
        }
    }

    /**
     * Copies the given intent's extras onto a view intent for the custom-scheme sender URI;
     * FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no activity task.
     */
    private void onNotificationClicked(Context context, Intent intent) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("life360://" + context.getString(R.string.sms_sender_checking)));
        i.putExtras(intent.getExtras());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void setupStatusBarNotification(Context context, PushNotificationMessage push){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        String tickerText = "Life360";
        if(push.getType() == PushNotificationMessage.TYPE_CHECKIN_NOTIFICATION) {
            tickerText = "Life360 checkin notification";
            // A check-in arriving from a user clears the pending request notification for that
            // same user id.
            Checkin.clearRequestNotification(context, push.getUid());
        } else if(push.getType() == PushNotificationMessage.TYPE_REQUEST_CHECKIN){
            tickerText = "Life360 checkin request";
        }

        //Status bar notification
        int icon = R.drawable.status_bar_checkin;
        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Context ctxApp = context.getApplicationContext();

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        // The URI ends in ":20" for a check-in request and ":10" for every other type.
        notificationIntent.setData(Uri.parse("life360://" + context.getString(R.string.sms_sender_checking) + (push.getType() == PushNotificationMessage.TYPE_REQUEST_CHECKIN ? ":20" : ":10")));
        notificationIntent.putExtra(EXTRA_TYPE, push.getType());
        notificationIntent.putExtra(EXTRA_USER_ID, push.getUid());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the newest ones, which matches the single NOTIFICATION_ID.
        PendingIntent contentIntent = PendingIntent.getActivity(ctxApp, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // An empty or null header falls back to the ticker text as the title.
        notification.setLatestEventInfo(ctxApp, TextUtils.isEmpty(push.getHeader()) ? tickerText : push.getHeader(),
                                        push.getMessage(), contentIntent);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notification.defaults |= Notification.DEFAULT_ALL;

        // Pass the notification to the NotificationManager:
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
