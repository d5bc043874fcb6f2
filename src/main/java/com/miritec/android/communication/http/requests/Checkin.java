package com.miritec.android.communication.http.requests;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.checkin.CheckinSelectActivity;
import com.miritec.android.ui.checkin.SuccessSentAlert;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods for checking in, asking for a checkin, and other related
 * methods used from within {@link Life360Service}.  Sending a check in and
 * requesting one throw if called with no user signed in.
 */
public class Checkin {
    private static final String LOG_TAG = "Checkin";

    /**
     * Status codes sent as the "status" param; "H" also selects the panic wording in the
     * notifications.
     */
    public static final String SERVER_CODE_HELP = "H";
    public static final String SERVER_CODE_SAFE = "S";
    public static final String SERVER_CODE_UNKNOWN = "U";

    private static final String NOTIFICATION_CHECKIN_FAILED_TAG = "com.miritec.service.CHECKIN_FAILED";
    /**
     * Each notification has its own tag/id pair, so it can be canceled on its own without touching
     * the others.
     */
    private static final int NOTIFICATION_CHECKIN_FAILED_ID = 1055;

    private static final String NOTIFICATION_PANIC_FAILED_TAG = "com.miritec.service.PANIC_FAILED";
    private static final int NOTIFICATION_PANIC_FAILED_ID = 1054;

    private static final String NOTIFICATION_CHECKIN_SENT_TAG = "com.miritec.service.CHECKIN_SENT";
    private static final int NOTIFICATION_CHECKIN_SENT_ID = 1053;

    private static final String NOTIFICATION_PANIC_SENT_TAG = "com.miritec.service.PANIC_SENT";
    private static final int NOTIFICATION_PANIC_SENT_ID = 1052;

    /**
     * The user id is appended to the tag, so each requested member gets a separate notification.
     */
    private static final String NOTIFICATION_REQUEST_CHECKIN_SENT_TAG_PREFIX = "com.miritec.service.REQUEST_CHECKIN_SENT.";
    private static final int NOTIFICATION_REQUEST_CHECKIN_SENT_ID = 1050;

    private static final String NOTIFICATION_SENDING_CHECKIN_TAG = "com.miritec.service.SENDING_CHECKIN";
    private static final int NOTIFICATION_SENDING_CHECKIN_ID = 1051;

    /**
     * Retry window: 2 * 60 * 1000 = 120000 ms, so with retries every 30 s a send is tried about
     * five times in all.
     */
    private static final long SEND_STATUS_TIMEOUT = 2 * 60 * 1000; // timeout after two minutes

    /**
     * Carries the first attempt's time across retries, so the window is not reset by each retry.
     */
    public static final String EXTRA_FIRST_REQUEST_TIMESTAMP = "com.miritec.service.checkin.FIRST_REQUEST_TIMEOUT";

    /**
     * Tells every family member in the Circle that you are safe or have
     * pressed the panic button.  Shows a notification while the check in
     * is being sent.
     */
    public static void send(Life360Service service, String code, PendingIntent listener) {
        // A fresh send starts its retry window now.
        send(service, code, listener, System.currentTimeMillis());
    }

    /**
     * Tells every family member in the Circle that you are safe or have
     * pressed the panic button.  Shows a notification while the check in
     * is being sent.  On failure it is retried after 30 seconds until
     * SEND_STATUS_TIMEOUT has passed since 'firstRequestTimestamp'.
     */
    public static void send(Life360Service service, String code, PendingIntent listener,
            long firstRequestTimestamp) {
        // Checked before any notification is shown, so a signed-out user gets no "sending"
        // notification.
        if (!service.isAuthorized()) throw new IllegalStateException("User not logged in");

        Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("com.miritec.ui.CHECKING_IN", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification waitingNotification = new Notification(R.drawable.status_bar_checkin, "Sending Checkin", System.currentTimeMillis());
        // Ongoing so it cannot be swiped away while the send is in flight; it is canceled on
        // success or after the final failure.
        waitingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        waitingNotification.setLatestEventInfo(service, "Checking in...", "Sending checkin to FamilyMap", pendingIntent);

        NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_SENDING_CHECKIN_TAG, NOTIFICATION_SENDING_CHECKIN_ID, waitingNotification);

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl(URLs.URL_POST_SENDMESSAGE);
        bean.addParam("status", code);
        service.addLocationParams(bean);
        service.getOAuth().addOAuthParams(bean);

        try {
            HttpRunner httpRunner = HttpRunner.newInstance(service);
            String rsp = httpRunner.execute(bean);

            // evaluate the response
            JSONObject result = new JSONObject(rsp);
            String statusStr = result.getString("Status");
            String msg = result.getString("Message");

            // Status arrives in the JSON body as a string; any other value counts as a failure and
            // is retried.
            if (statusStr.equals("200")) {
                notificationManager.cancel(NOTIFICATION_SENDING_CHECKIN_TAG, NOTIFICATION_SENDING_CHECKIN_ID);

                Notification successNotification = new Notification(R.drawable.status_bar_checkin, SERVER_CODE_HELP.equals(code) ? "Panic sent" : "Check in sent", System.currentTimeMillis());
                successNotification.flags = Notification.FLAG_AUTO_CANCEL;

                Intent successActivity = new Intent(service, SuccessSentAlert.class);
                successActivity.putExtra("com.life369.ui.STATUS_TYPE", code);
                // FLAG_CANCEL_CURRENT replaces the extras of an older success intent with this
                // code.
                PendingIntent successActivityIntent = PendingIntent.getActivity(service, 0, successActivity, PendingIntent.FLAG_CANCEL_CURRENT);

                if (SERVER_CODE_HELP.equals(code)) {
                    successNotification.setLatestEventInfo(service, "Panic Sent", "Family members notified", successActivityIntent);
                    notificationManager.notify(NOTIFICATION_PANIC_SENT_TAG, NOTIFICATION_PANIC_SENT_ID, successNotification);
                } else {
                    successNotification.setLatestEventInfo(service, "Check in complete", "Your family was told you are safe", successActivityIntent);
                    notificationManager.notify(NOTIFICATION_CHECKIN_SENT_TAG, NOTIFICATION_CHECKIN_SENT_ID, successNotification);
                }

                if (listener != null) {
                    try {
                        // The listener is sent with no extras on success; on final failure it gets
                        // STATUS_FAILED.
                        listener.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            } else {
                checkinFailed(service, code, listener, firstRequestTimestamp);
                // The retry is scheduled before throwing, so the caller sees an error even when a
                // retry is pending.
                throw new IllegalStateException(msg);
            }
        } catch (IOException e) {
            checkinFailed(service, code, listener, firstRequestTimestamp);
            Log.e(LOG_TAG, "Request failed", e);
            throw new IllegalStateException(service.getString(R.string.server_fail));
        } catch (JSONException e) {
            checkinFailed(service, code, listener, firstRequestTimestamp);
            Log.e(LOG_TAG, "Request failed", e);
            throw new IllegalStateException(service.getString(R.string.server_fail));
        }
    }

    /**
     * Called whenever a request to send the check in to the server fails.
     * If more than SEND_STATUS_TIMEOUT milliseconds have passed since the
     * first timestamp, we show a notification asking the user to try again,
     * otherwise we wait 30 seconds and try again.
     */
    private static void checkinFailed(Life360Service service, String statusCode,
            PendingIntent listener, long firstRequestTimestamp) {
        // Boundary: at exactly 120000 ms the send is still retried.
        if (System.currentTimeMillis() - firstRequestTimestamp <= SEND_STATUS_TIMEOUT) {
            // try again in thirty seconds
            checkinLater(service, statusCode, listener, firstRequestTimestamp);
        } else {
            NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The ongoing "sending" notification is only removed once retries are given up.
            notificationManager.cancel(NOTIFICATION_SENDING_CHECKIN_TAG, NOTIFICATION_SENDING_CHECKIN_ID);

            Intent statusActivity = new Intent(service, CheckinSelectActivity.class);
            PendingIntent statusActivityIntent = PendingIntent.getActivity(service, 0, statusActivity, PendingIntent.FLAG_CANCEL_CURRENT);

            if (SERVER_CODE_HELP.equals(statusCode)) {
                Notification failedNotification = new Notification(R.drawable.status_bar_checkin, "Panic failed", System.currentTimeMillis());
                failedNotification.defaults = Notification.DEFAULT_ALL;
                failedNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                failedNotification.setLatestEventInfo(service, "Panic Failed", "Tap here to try again", statusActivityIntent);
                notificationManager.notify(NOTIFICATION_PANIC_FAILED_TAG, NOTIFICATION_PANIC_FAILED_ID, failedNotification);
            } else {
                Notification failedNotification = new Notification(R.drawable.status_bar_checkin, "Check in failed", System.currentTimeMillis());
                failedNotification.defaults = Notification.DEFAULT_ALL;
                failedNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                failedNotification.setLatestEventInfo(service, "Check in Failed", "Tap here to try again", statusActivityIntent);
                notificationManager.notify(NOTIFICATION_CHECKIN_FAILED_TAG, NOTIFICATION_CHECKIN_FAILED_ID, failedNotification);
            }

            if (listener != null) {
                try {
                    Intent intent = new Intent();
                    intent.putExtra("com.miritec.service.STATUS_FAILED", true);
                    listener.send(service, 0, intent);
                } catch (PendingIntent.CanceledException e) {
                }
            }
        }
    }

    /**
     * Sets an alarm so that the checkin is sent again after 30 seconds.
     * This alarm is canceled if our phone is shut off in the meantime,
     * which is OK.
     */
    private static void checkinLater(Life360Service service, String statusCode, PendingIntent listener, long firstRequestTimestamp) {
        AlarmManager alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(service.getPackageName() + (SERVER_CODE_HELP.equals(statusCode) ? ".service.PANIC" : ".service.CHECKIN"));
        intent.putExtra(EXTRA_FIRST_REQUEST_TIMESTAMP, firstRequestTimestamp);
        intent.putExtra("com.miritec.service.LISTENER_INTENT", listener);
        // Request code 0 with FLAG_UPDATE_CURRENT means a newer retry replaces a pending one of the
        // same action; a panic is retried as a panic.
        PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime keeps the delay apart from wall-clock changes; WAKEUP fires the alarm
        // even while the device sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pendingIntent);
    }

    /**
     * Asks the family member with the given {@code userId} to check in.
     * Shows a notification once the request has been sent.
     * @param userId The family member's user id.
     * @return The transaction id for the request.
     */
    public static String requestCheckin(Life360Service service, String userId) {
        if (!service.isAuthorized()) throw new IllegalStateException("User not logged in");

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl(URLs.REQUEST_CHECKIN);
        bean.addParam("userId", userId);
        service.getOAuth().addOAuthParams(bean);

        Log.v(LOG_TAG, "bean - " + bean);

        try {
            HttpRunner httpRunner = HttpRunner.newInstance(service);

            String rsp = httpRunner.execute(bean);

            // evaluate the response
            JSONObject result = new JSONObject(rsp);
            String statusStr = result.getString("Status");
            // optString leaves Message empty instead of failing when it is missing; Status is
            // still required.
            String msg = result.optString("Message");

            if (statusStr.equals("200")) {
                showRequestNotification(service, userId);
                // May be empty if the server omits TransactionId.
                String transId = result.optString("TransactionId");
                return transId;
            } else {
                throw new IllegalStateException(msg);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Request failed", e);
            throw new IllegalStateException(service.getString(R.string.server_fail));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Request failed", e);
            throw new IllegalStateException(service.getString(R.string.server_fail));
        }
    }

    /**
     * Shows a notification that we're requesting a check in from a family
     * member.
     */
    public static void showRequestNotification(Life360Service service, String userId) {
        FamilyMember member = service.getFamilyMember(userId);

        NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.status_bar_checkin, "Checkin request sent to " + member.getFirstName(), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("life360://requestcheckin/unanswered"));
        intent.putExtra("com.miritec.push.USER_ID", userId);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(service, "FamilyMap", "Check in request sent to " + member.getFirstName(), pendingIntent);
        // Must match the tag built in clearRequestNotification, or the notification is never
        // removed.
        notificationManager.notify(NOTIFICATION_REQUEST_CHECKIN_SENT_TAG_PREFIX + userId, NOTIFICATION_REQUEST_CHECKIN_SENT_ID, notification);
        service.checkinRequested(userId);
    }

    /**
     * Clears a notification that we're requesting a check in from a family
     * member.
     */
    public static void clearRequestNotification(Context context, String userId) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_REQUEST_CHECKIN_SENT_TAG_PREFIX + userId, NOTIFICATION_REQUEST_CHECKIN_SENT_ID);
    }
}
