/*
 * Exercises the check-in and panic flows end to end against the in-process AppServer. signUp gives
 * the phone a network fix through the location service, so a check-in has a position to send. The
 * tests then click from the map or the check-in chooser through the confirmation, sending and
 * result screens. Outcomes are checked on the server's stored status, the texts on screen and the
 * posted notifications. The failure test makes the server refuse the member, then triggers the
 * retry alarm with a backdated first-request time to reach the failed state.
 */
package com.miritec.android.ui.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ViewAnimator;

import com.miritec.android.Host;
import com.miritec.android.communication.http.requests.Checkin;
import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    /**
     * A new Host for each test instance, since JUnit creates one instance per test method.
     */
    private final Host host;

    public CheckinTest() throws Exception {
        host = new Host();
    }

    /** Signs up with a network fix, as the phone would have, and opens the map screen. */
    private String signUp(String email) throws Exception {
        String uid = host.signUp(email);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent the way a location PendingIntent would deliver it: a service intent
        // whose action is the package name plus LOCATION_UPDATE_EXT, with the Location under
        // LocationManager.KEY_LOCATION_CHANGED.
        host.app.startService(new Intent(host.app.getPackageName() + Life360Service.LOCATION_UPDATE_EXT)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        // Runs the pending work so the service has stored the fix before a check-in is attempted.
        host.run();
        return uid;
    }

    /**
     * Opens MainActivity with the launcher's action and category, as a tap on the app icon would.
     */
    private Activity mainScreen() {
        return host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, MainActivity.class));
    }

    /** The member's status as the server keeps it. */
    private String serverStatus(String uid) {
        // Reads the whole family from the server with the saved token and returns the status of
        // the member with this id, or null if the member is not in the list.
        Map<String, Object> info = AppServer.call("/api/mobile/getFamilyInfo", Map.of("oauth_token", Settings.loadSettings(host.app).accessToken));
        for (Object m : (List<?>) info.get("FamilyMemberInfo")) {
            if (uid.equals(((Map<?, ?>) m).get("id"))) return (String) ((Map<?, ?>) m).get("status");
        }
        return null;
    }

    private List<String> texts(Activity activity) {
        return Host.visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Returns the first posted notification whose ticker equals the given text, or null when none
     * matches.
     */
    private Notification notification(String ticker) {
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (ticker.equals(n.tickerText)) return n;
        }
        return null;
    }

    @Test
    public void checkInFromTheMapShowsWhereTheFamilyWasTold() throws Exception {
        String uid = signUp("ann.checkin@example.com");
        Activity main = mainScreen();
        main.findViewById(R.id.checkin).performClick();
        Activity confirm = host.follow(main);
        assertTrue(confirm instanceof PreCheckinAlert);
        confirm.findViewById(R.id.continue_btn).performClick();
        Activity sending = host.follow(confirm);
        assertTrue(texts(sending).contains("Checking in"));

        final Activity success = host.follow(sending);
        assertTrue(success instanceof SuccessSentAlert);
        // The success screen flips its animator to child 1 once the address lookup ends, and only
        // then does it show the address and accuracy texts.
        host.runUntil(() -> ((ViewAnimator) success.findViewById(R.id.viewanim)).getDisplayedChild() == 1);
        // "66 feet" comes from the fix's 20 m accuracy: 20 m is about 65.6 ft, shown rounded to
        // 66.
        assertTrue(texts(success).containsAll(List.of("Check in sent", "Address not found", "66 feet")));
        // After a normal check-in the server holds status "S" for the member.
        assertEquals("S", serverStatus(uid));
        assertTrue(notification("Check in sent") != null);
    }

    @Test
    public void panicCountsDownThenAlertsTheFamily() throws Exception {
        String uid = signUp("ben.checkin@example.com");
        Activity main = mainScreen();
        // The update the map starts saves the settings it loaded; let it end before they change.
        host.binder.syncAndWait();
        main.findViewById(R.id.help).performClick();
        Activity confirm = host.follow(main);
        // Ticking "don't show" before continuing is expected to save showPanicAlert as false.
        confirm.findViewById(R.id.prechekin_dont_show).performClick();
        confirm.findViewById(R.id.continue_btn).performClick();
        assertFalse(Settings.loadSettings(host.app).showPanicAlert);

        Activity counting = host.follow(confirm);
        assertTrue(counting instanceof CountingAlert);
        // Runs the counting screen's frames for 3500 so its countdown ends and it starts the
        // sending screen.
        host.frames(counting, 3500);
        Activity sending = host.follow(counting);
        assertTrue(texts(sending).contains("Sending panic alert"));
        Activity success = host.follow(sending);
        assertTrue(texts(success).contains("Panic sent"));
        // A panic leaves the member's server status as "H", where a check-in left "S".
        assertEquals("H", serverStatus(uid));

        main.findViewById(R.id.help).performClick();
        // With the pre-alert turned off, a second help press goes straight to the countdown.
        assertTrue(host.follow(main) instanceof CountingAlert);
    }

    @Test
    public void aServerFailureEndsInFailedSentAlertAndTheFailedNotification() throws Exception {
        String uid = signUp("cy.checkin@example.com");
        // Removing the member on the server makes the check-in request fail.
        AppServer.call("/api/mobile/v2/deleteFamilyMember", Map.of("oauth_token", Settings.loadSettings(host.app).accessToken, "userId", uid));
        Activity select = host.launch(new Intent(host.app, CheckinSelectActivity.class));
        select.findViewById(R.id.btn_checkin).performClick();
        Activity confirm = host.follow(select);
        confirm.findViewById(R.id.continue_btn).performClick();
        Activity sending = host.follow(confirm);
        // While retries are still pending, the sending screen has not started any follow-up
        // screen.
        assertEquals(null, host.follow(sending));

        // The retry's alarm goes off once the two minutes of retries are over.
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent retry = shadowOf(alarm.operation).getSavedIntent();
            if (retry.getAction().endsWith(Life360Service.CHECKIN_EXT)) {
                // Backdating the first request by 3 * 60 * 1000 = 180000 ms puts it past the
                // 120000 ms retry window, so this run is treated as the final failed try.
                host.app.startService(retry.putExtra(Checkin.EXTRA_FIRST_REQUEST_TIMESTAMP, System.currentTimeMillis() - 3 * 60 * 1000));
            }
        }
        host.run();
        // Only after that final try does the sending screen go on to the failed alert.
        Activity failed = host.follow(sending);
        assertTrue(failed instanceof FailedSentAlert);
        // Tapping the failure notification leads back to the check-in chooser.
        assertEquals(CheckinSelectActivity.class.getName(),
                shadowOf(notification("Check in failed").contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
