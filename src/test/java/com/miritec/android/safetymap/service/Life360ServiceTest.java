/*
 * Drives Life360Service end to end through a Host, whose binder is the service interface and whose
 * app talks to AppServer. The tests cover sign-up, sync, logout and sign-in, location posting,
 * push and SMS wake-ups, and panic retries. Each action is started as an intent named by the
 * package name plus a Life360Service constant, and host.run() then lets the queued work finish
 * before the assertions. serverCall reaches the server directly with the saved access token, to
 * change or read data outside the service. listen collects broadcasts, so a test can see results
 * delivered through a PendingIntent.
 */
package com.miritec.android.safetymap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.miritec.android.Host;
import com.miritec.android.communication.http.requests.Checkin;
import com.miritec.android.data.Settings;
import com.miritec.android.database.DBCache;
import com.miritec.android.safetymap.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class Life360ServiceTest {
    private Host host;
    private Life360ServiceInterface service;
    private String pkg;

    /**
     * Every test gets a new Host; service and pkg are read from it once.
     */
    @Before
    public void startHost() throws Exception {
        host = new Host();
        service = host.binder;
        pkg = host.app.getPackageName();
    }

    /**
     * params are name/value pairs read two at a time, so an odd count would index past the end. A
     * param named oauth_token would replace the saved token, which is put in first.
     */
    private Map<String, Object> serverCall(String path, String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("oauth_token", Settings.loadSettings(host.app).accessToken);
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return AppServer.call(path, map);
    }

    /**
     * The returned list fills as matching broadcasts arrive, and the receiver stays registered for
     * the rest of the test.
     */
    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<Intent>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void signUpSignInSyncAndLogout() throws Exception {
        String uid = host.signUp("ann.service@example.com");
        assertTrue(service.isAuthorized());
        assertEquals(uid, service.getActiveFamilyMemberID());
        assertEquals("Ann", service.getActiveFamilyMember().firstName);

        // Renaming on the server and then syncing checks that syncAndWait pulls the change into
        // the service.
        serverCall("/api/mobile/v2/editFamilyMember", "userId", uid, "first_name", "Anna");
        service.syncAndWait();
        assertEquals("Anna", service.getFamilyMember(uid).firstName);
        assertTrue(service.getLastUpdated() > 0);

        // Logout must clear the authorization, the saved token, the cached family and the
        // service's list of user ids.
        host.app.startService(new Intent(pkg + Life360Service.LOGOUT_EXT));
        host.run();
        assertFalse(service.isAuthorized());
        assertNull(Settings.loadSettings(host.app).accessToken);
        assertTrue(new DBCache(host.app).getFamily().isEmpty());
        assertTrue(service.getFamilyUserIDs().isEmpty());

        // Signing in again with the same address brings back the same single-member family.
        service.signin("ann.service@example.com", "secret");
        assertTrue(service.isAuthorized());
        assertEquals(List.of(uid), service.getFamilyUserIDs());
    }

    @Test
    public void sendUpdatePostsTheLocation() throws Exception {
        String uid = host.signUp("ben.service@example.com");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered before updating starts, so the update has a location to post.
        host.app.startService(new Intent(pkg + Life360Service.LOCATION_UPDATE_EXT).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        host.app.startService(new Intent(pkg + Life360Service.START_UPDATING_EXT));
        host.run();

        // The first entry of the server's history must carry the fix's latitude of 37.5.
        List<?> history = (List<?>) serverCall("/api/mobile/getLocationHistory", "UserId", uid).get("LocationHistory");
        assertEquals(37.5, ((Number) ((Map<?, ?>) history.get(0)).get("lat")).doubleValue(), 1e-6);
    }

    @Test
    public void aProviderChangeWithNoFixKeepsTheBestLocation() throws Exception {
        String uid = host.signUp("fay.service@example.com");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        fix.setTime(System.currentTimeMillis());
        host.app.startService(new Intent(pkg + Life360Service.LOCATION_UPDATE_EXT).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        // A provider-disabled intent carries no location, and the earlier GPS fix must still be
        // the one posted.
        host.app.startService(new Intent(pkg + Life360Service.LOCATION_UPDATE_EXT).putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        host.app.startService(new Intent(pkg + Life360Service.START_UPDATING_EXT));
        host.run();

        List<?> history = (List<?>) serverCall("/api/mobile/getLocationHistory", "UserId", uid).get("LocationHistory");
        assertEquals(37.5, ((Number) ((Map<?, ?>) history.get(0)).get("lat")).doubleValue(), 1e-6);
    }

    /** An SMS-DELIVER PDU from the given number (7 digits), its body in UCS-2. */
    private static byte[] smsPdu(String sender, String body) throws Exception {
        // The body is encoded two bytes per char, big-endian. Its length is later written as a
        // single byte, so it must stay within 255 bytes.
        byte[] text = body.getBytes("UTF-16BE");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, 0x07, (byte) 0x81});
        // Packs the digits two to a byte, with the first digit in the low nibble. For 7 digits i
        // runs 0, 2, 4, 6, and at i = 6 there is no eighth digit, so that high nibble is 0xF. A
        // sender shorter than 7 digits would fail in charAt.
        for (int i = 0; i < 8; i += 2) {
            int low = sender.charAt(i) - '0', high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        // The last header byte is the body's length in bytes, and the body follows it.
        pdu.write(new byte[] {0x00, 0x08, 0x62, 0x21, 0x21, 0x21, 0x43, 0x65, 0x00, (byte) text.length});
        pdu.write(text);
        return pdu.toByteArray();
    }

    @Test
    public void pushesOfTypeLocationStartAnUpdate() throws Exception {
        host.signUp("cy.service@example.com");
        // Drains the services that sign-up started, so only those started by the two messages are
        // counted below.
        while (shadowOf(host.app).getNextStartedService() != null) { }
        // One message arrives as a C2DM push and one as an SMS from the app's checking sender,
        // both of type "l". Each must start an update, which gives the count of 2.
        host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", "l").putExtra("m", "locate"));
        host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {
                smsPdu(host.app.getString(R.string.sms_sender_checking), "{\"h\":\"\",\"m\":\"locate\",\"t\":\"l\",\"u\":\"\"}")}));
        // Idling the main looper lets both broadcast receivers run before the started services are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<String>();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            started.add(i.getAction());
        }
        assertEquals(2, Collections.frequency(started, pkg + Life360Service.START_UPDATING_EXT));
    }

    @Test
    public void aFailingPanicIsRetriedAsAPanicThenGivesUp() throws Exception {
        String uid = host.signUp("eve.service@example.com");
        // Deleting the member on the server makes the panic request fail.
        serverCall("/api/mobile/v2/deleteFamilyMember", "userId", uid);
        List<Intent> results = listen("test.PANIC_DONE");
        PendingIntent listener = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PANIC_DONE"), 0);

        host.app.startService(new Intent(pkg + Life360Service.PANIC_EXT).putExtra(Life360Service.EXTRA_LISTENER_INTENT, listener));
        host.run();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        List<String> retries = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            retries.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // The scheduled retry must repeat the panic action, not fall back to a check-in, and no
        // result is broadcast to the listener yet.
        assertTrue(retries.contains(pkg + Life360Service.PANIC_EXT));
        assertFalse(retries.contains(pkg + Life360Service.CHECKIN_EXT));
        assertTrue(results.isEmpty());

        // A first-request time three minutes in the past is old enough that this attempt gives up.
        // The listener then gets exactly one broadcast, with EXTRA_STATUS_FAILED set.
        host.app.startService(new Intent(pkg + Life360Service.PANIC_EXT).putExtra(Life360Service.EXTRA_LISTENER_INTENT, listener)
                .putExtra(Checkin.EXTRA_FIRST_REQUEST_TIMESTAMP, System.currentTimeMillis() - 3 * 60 * 1000));
        host.run();
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra(Life360Service.EXTRA_STATUS_FAILED, false));
    }
}
