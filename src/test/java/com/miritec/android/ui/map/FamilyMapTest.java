/*
 * Tests the family map and the flows that start from it. A fresh Host per test instance backs a
 * fake server. The signUp helper places the admin by feeding a location fix to the location
 * service, memberToken logs a member in through the server, and saveLocation posts that member's
 * points, so the map is fed only through the server and sync. openMap waits until the map view is
 * laid out, because the pixel helpers tile, press and tap depend on its projection and tags. The
 * geocoder shadow returns one shared Address, whose lines each test fills before opening a
 * profile.
 */
package com.miritec.android.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ViewAnimator;

import com.google.android.maps.OverlayItem;
import com.miritec.android.Host;
import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.OffenderOffAlert;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.addmember.other.CouldNotLocateAlert;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneSuccessAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneSupportedCarrierAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;
import com.miritec.android.ui.alerts.MiniProfileWindow;
import com.miritec.android.ui.alerts.OffenderAlert;
import com.miritec.android.ui.alerts.RateAlert;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.OtherPhoneInstantActivity;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;
import com.miritec.android.ui.instantupdate.UpgradeSuccessActivity;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * The jobs that start on the family map: the members' pins and tiles with a member's mini profile,
 * the safety layers, locating a member, the instant-update upgrade and a check-in request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FamilyMapTest.OneAddressGeocoder.class)
public class FamilyMapTest {
    /** The phone's geocoder, which knows one address for every point. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * A single instance is shared by every lookup, so lines set on it before a lookup appear
         * in the profile.
         */
        static final Address address = new Address(Locale.US);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, and the result is always a one-element
            // list.
            return List.of(address);
        }
    }

    final Host host;

    public FamilyMapTest() throws Exception {
        // JUnit builds a new test instance for each test, so every test starts with its own Host.
        host = new Host();
    }

    /** Signs up the admin, located at the given point by this phone; returns the id. */
    String signUp(String email, double lat, double lon) throws Exception {
        String uid = host.signUp(email);
        // The fix is a network fix with 20 m accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        String pkg = host.app.getPackageName();
        // The action is the package name followed by the service's constant. The fix travels under
        // KEY_LOCATION_CHANGED, as a location provider would send it.
        host.app.startService(new Intent(pkg + Life360Service.LOCATION_UPDATE_EXT).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        // Updating is started after the fix has been delivered, and the looper then runs both.
        host.app.startService(new Intent(pkg + Life360Service.START_UPDATING_EXT));
        host.run();
        return uid;
    }

    /** The token of a family member signed in on their own phone with the family and personal PINs. */
    static String memberToken(String adminEmail, String firstName) {
        // checkLogin with the admin's email and the password "secret" returns the family list, the
        // family PIN and each member's personal PIN.
        Map<String, Object> login = AppServer.call("/api/mobile/checkLogin", Map.of("login", adminEmail, "password", "secret"));
        for (Object o : (List<?>) login.get("Family")) {
            Map<?, ?> member = (Map<?, ?>) o;
            if (firstName.equals(member.get("FirstName"))) {
                // The member logs in with the family PIN as the login and their own personal PIN
                // as the password, and the token comes back under "Token".
                return (String) AppServer.call("/api/mobile/v2/login",
                        Map.of("login", (String) login.get("FamilyPin"), "password", (String) member.get("PersonalPin"))).get("Token");
            }
        }
        // A first name that matches no member ends the test with that name.
        throw new IllegalArgumentException(firstName);
    }

    static void saveLocation(String token, double lat, double lon) {
        // Zero minutes means a fresh point.
        saveLocation(token, lat, lon, 0);
    }

    /** The member's phone saves a point found minutes ago. */
    static void saveLocation(String token, double lat, double lon, int minutesAgo) {
        // locage is in milliseconds, so 10 minutes gives 600000. Accuracy is fixed at 30 m, which
        // the profile shows as "98 feet".
        AppServer.call("/api/mobile/saveLocation", Map.of("oauth_token", token, "lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "accuracy", "30", "locage", String.valueOf(minutesAgo * 60000)));
    }

    /** A member whose other phone accepted being located through the carrier. */
    String instantMember(String name, String phone) throws Exception {
        String uid = host.binder.sendAddMember(name, "", phone);
        host.binder.syncAndWait();
        // The tracking request is sent only after the member has synced, and the server then marks
        // it as accepted.
        host.binder.sendTrackingRequest(uid, phone);
        AppServer.acceptInstant(uid);
        return uid;
    }

    /** Opens the member's mini profile from their tile and presses one of its buttons. */
    static void press(MainActivity main, String uid, int button) {
        tile(main, uid).performClick();
        // The profile opens as a popup window, looked up through the application's shadow.
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    /** Waits until the service shows it is locating, then a moment for the answer to be awaited. */
    void waitForLocating() throws InterruptedException {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait is for the locating notification, identified by the service's tag and id.
        host.runUntil(() -> shadowOf(notifications).getNotification(Life360Service.NOTIFICATION_TAG_LOCATING, Life360Service.NOTIFICATION_ID_LOCATING) != null);
        // This sleep is real time, not looper time.
        Thread.sleep(500);
    }

    MainActivity openMap() {
        MainActivity main = (MainActivity) host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, MainActivity.class));
        final ViewAnimator center = main.findViewById(R.id.center);
        // The map is the second child of the animator and needs a height before its projection
        // gives usable pixels.
        host.runUntil(() -> center.getChildCount() == 2 && center.getChildAt(1).getHeight() > 0);
        return main;
    }

    static SafetyMapView map(Activity main) {
        return (SafetyMapView) ((ViewAnimator) main.findViewById(R.id.center)).getChildAt(1);
    }

    static FamilyOverlay family(Activity main) {
        // Returns the first FamilyOverlay among the map's overlays and fails if there is none.
        for (Object o : map(main).getOverlays()) {
            if (o instanceof FamilyOverlay) return (FamilyOverlay) o;
        }
        throw new AssertionError();
    }

    /** The tile of the family gallery for this member. */
    static View tile(Activity main, String uid) {
        // Each gallery tile is tagged with its member id. An unknown id gives null.
        return ((LinearLayout) main.findViewById(R.id.family_members_photos)).findViewWithTag(uid);
    }

    @Test
    public void theMapShowsTheFamilyAndAMembersMiniProfile() throws Exception {
        String ann = signUp("ann.map@example.com", 37.7793, -122.4187);
        String bob = host.binder.sendAddMember("Bob Lee", "bob.map@example.com", "");
        String bobToken = memberToken("ann.map@example.com", "Bob");
        saveLocation(bobToken, 37.7701, -122.4402);
        // The status sent as "S" is later expected to show as the safe bullet.
        AppServer.call("/api/mobile/sendStatusMessage", Map.of("oauth_token", bobToken, "status", "S"));
        host.binder.syncAndWait();
        OneAddressGeocoder.address.setAddressLine(0, "1 Market St");
        OneAddressGeocoder.address.setAddressLine(1, "San Francisco, CA 94105");

        MainActivity main = openMap();
        FamilyOverlay pins = family(main);
        // There are two pins, one for the admin and one for the member.
        assertEquals(2, pins.size());
        // The gallery holds three children for the two members.
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.family_members_photos)).getChildCount());

        saveLocation(bobToken, 37.7750, -122.4300);
        host.binder.sync();
        // 37.7750 is 37775000 in microdegrees. Item 1 is the member's pin, and it moves once the
        // new point syncs.
        host.runUntil(() -> pins.getItem(1).getPoint().getLatitudeE6() == 37775000);
        assertEquals(-122430000, pins.getItem(1).getPoint().getLongitudeE6());

        tile(main, bob).performClick();
        PopupWindow profile = shadowOf(host.app).getLatestPopupWindow();
        // The address lookup is asynchronous, so the wait ends when the geocoder's first line
        // appears.
        host.runUntil(() -> Host.visibleTexts(profile.getContentView()).contains("1 Market St"));
        List<String> texts = Host.visibleTexts(profile.getContentView());
        assertTrue(texts.toString(), texts.get(0).startsWith("Last Updated: "));
        // Accuracy of 30 m is about 98.4 feet, shown as 98.
        assertTrue(texts.toString(), texts.contains("Bob is within 98 feet of"));
        // The second address line is expected without its trailing postal code.
        assertTrue(texts.contains("San Francisco, CA"));
        ImageView status = profile.getContentView().findViewById(R.id.status_bullet);
        assertEquals(R.drawable.bullet_status_safe, shadowOf(status.getDrawable()).getCreatedFromResId());

        // Picking another member moves the selection: one pin is drawn selected.
        tile(main, ann).performClick();
        // Only the pin of the tile tapped last is marked selected.
        assertTrue(pins.getItem(0)._selected);
        assertFalse(pins.getItem(1)._selected);
    }

    @Test
    public void aSelectedMemberWhoMovesStaysSelectedWhereTheirPinWas() throws Exception {
        signUp("ann.still@example.com", 37.7793, -122.4187);
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        String bobToken = memberToken("ann.still@example.com", "Bob");
        saveLocation(bobToken, 37.7701, -122.4402);
        host.binder.syncAndWait();
        MainActivity main = openMap();
        FamilyOverlay pins = family(main);
        tile(main, bob).performClick();
        // The selected pin's screen position is taken before the member moves.
        Point before = map(main).getProjection().toPixels(pins.getSelectedItem().getPoint(), null);

        saveLocation(bobToken, 37.7705, -122.4398);
        host.binder.sync();
        // 37.7705 is 37770500 in microdegrees.
        host.runUntil(() -> pins.getSelectedItem().getPoint().getLatitudeE6() == 37770500);
        assertTrue(pins.getSelectedItem()._selected);
        Point after = map(main).getProjection().toPixels(pins.getSelectedItem().getPoint(), null);
        // The pin lands on the same pixel, within 1, so the view moves with the selected member.
        assertEquals(before.x, after.x, 1);
        assertEquals(before.y, after.y, 1);
    }

    @Test
    public void aMiniProfileWithoutItsMemberOrTheServiceStaysClosed() throws Exception {
        String ann = signUp("ann.gone@example.com", 37.7793, -122.4187);
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        saveLocation(memberToken("ann.gone@example.com", "Bob"), 37.7701, -122.4402);
        host.binder.syncAndWait();
        MainActivity main = openMap();

        // The member is deleted on the server directly, bypassing the app.
        AppServer.call("/api/mobile/v2/deleteFamilyMember", Map.of("oauth_token", Settings.loadSettings(host.app).accessToken, "userId", bob));
        // The map's own update may be under way with the old family and answer the first wait.
        host.binder.syncAndWait();
        // The second sync is sure to see the family without the deleted member.
        host.binder.syncAndWait();
        host.run();
        // show returns its window even when the window stays closed, so isShowing is what tells
        // the two cases apart.
        assertFalse(MiniProfileWindow.show(main, bob, map(main)).isShowing());
        // The service's process has died.
        main.onServiceDisconnected(null);
        // With the service gone, even the admin's profile stays closed.
        assertFalse(MiniProfileWindow.show(main, ann, map(main)).isShowing());
    }

    /** Taps the pin of this item on the map. */
    static void tap(SafetyMapView map, OverlayItem item) {
        Point at = map.getProjection().toPixels(item.getPoint(), null);
        // A down and an up at the same spot, five pixels above the item's point, make a single
        // tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
    }

    @Test
    public void offendersAndOfficesNearTheMemberOpenTheirDetails() throws Exception {
        signUp("ann.layers@example.com", 37.7800, -122.4187);
        MainActivity main = openMap();
        SafetyMapView map = map(main);
        // The pins load once the map has kept still for two seconds.
        Thread.sleep(2000);
        // The real clock and the looper clock are both advanced by two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Near this point, exactly one office and one offender are expected.
        host.runUntil(() -> map.getHelpOverlay().size() == 1 && map.getOffendersOverlay().size() == 1);

        tap(map, map.getOffendersOverlay().getItem(0));
        Dialog offender = ShadowDialog.getLatestDialog();
        // The details load asynchronously; the progress view hides when they arrive.
        host.runUntil(() -> offender.findViewById(R.id.progress).getVisibility() == View.GONE);
        List<String> texts = Host.visibleTexts(offender.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("John Example", "1979-03-12", "100 Sample St", "Indecent exposure")));
        assertTrue(((ImageView) offender.findViewById(R.id.offender_photo)).getDrawable() instanceof RoundRectDrawable);
        offender.findViewById(R.id.close_btn).performClick();
        // Once only, closing an offender's details offers to hide offenders.
        Dialog off = ShadowDialog.getLatestDialog();
        assertTrue(off instanceof OffenderOffAlert);
        off.findViewById(R.id.btn_close).performClick();
        host.run();
        // The setting records that the hide-offenders alert has been shown.
        assertTrue(Settings.loadSettings(host.app).offendersOffShown);
        tap(map, map.getOffendersOverlay().getItem(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).performClick();
        // The second close finds the offender dialog still latest, so the alert is not offered
        // again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof OffenderAlert);

        tap(map, map.getHelpOverlay().getItem(0));
        Dialog office = ShadowDialog.getLatestDialog();
        // The office's id is the MD5 of its title and point, two hex digits a byte.
        assertEquals("28c1d6c58d7a808cd0bb294309cb3c73", map.getHelpOverlay().getItem(0).getUID());
        assertTrue(Host.visibleTexts(office.getWindow().getDecorView()).containsAll(List.of("County Sheriff Office", "1 Dr Carlton B Goodlett Pl")));
        office.findViewById(R.id.phone).performClick();
        // The phone row starts an activity whose data is the office's tel URI.
        assertEquals(Uri.parse("tel:(415) 555-0103"), shadowOf(main).getNextStartedActivity().getData());

        // After four starts of the app, closing a pin's details asks for a rating.
        Settings settings = Settings.loadSettings(host.app);
        // The count is saved before the close, because the close reads the stored settings.
        settings.ratedTriggerCount = 4;
        settings.saveSettings(host.app);
        office.findViewById(R.id.close_btn).performClick();
        Activity rate = host.follow(main);
        assertTrue(rate instanceof RateAlert);
        rate.findViewById(R.id.bt_rate).performClick();
        // Rating opens the store page for the app's own package.
        assertEquals("market://details?id=" + host.app.getPackageName(), shadowOf(rate).getNextStartedActivity().getDataString());
    }

    @Test
    public void locatingAMemberWithTheAppShowsWhereTheyAre() throws Exception {
        signUp("ann.locate@example.com", 37.7793, -122.4187);
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        String bobToken = memberToken("ann.locate@example.com", "Bob");
        // Registering a device marks the member as having the app, which sends Update to the
        // locating alert.
        AppServer.call("/api/mobile/registerDevice", Map.of("oauth_token", bobToken));
        // The member's last point is ten minutes old.
        saveLocation(bobToken, 37.7701, -122.4402, 10);
        host.binder.syncAndWait();
        MainActivity main = openMap();

        press(main, bob, R.id.btnUpdate);
        Activity locate = host.follow(main);
        assertTrue(locate instanceof LocateUserAlert);
        waitForLocating();
        saveLocation(bobToken, 37.7712, -122.4410);
        host.binder.syncAndWait();
        // The new point arrives through sync, and the alert then starts the success screen.
        host.runUntil(() -> shadowOf(locate).peekNextStartedActivity() != null);

        Activity success = host.follow(locate);
        assertTrue(success instanceof OtherPhoneSuccessAlert);
        ViewAnimator map = success.findViewById(R.id.viewanim);
        // Child 1 of the animator is shown once the map image has loaded.
        host.runUntil(() -> map.getDisplayedChild() == 1);
        assertTrue(((ImageView) success.findViewById(R.id.mapview)).getDrawable().getIntrinsicWidth() > 0);
        List<String> texts = Host.visibleTexts(success.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Bob is located", "Within 98 feet")));
        // The unlimited upgrade button stays hidden here.
        assertEquals(View.GONE, success.findViewById(R.id.btn_get_unlimited).getVisibility());
    }

    /** The broadcast the locating alert awaits, sent by the service once the member is located. */
    static final String LOCATION_FOUND = "com.miritec.android.ui.LocateUserAlert.LOCATION_FOUND";

    /** Opens the locating alert for Bob, a member with the app. */
    ActivityController<LocateUserAlert> locateBob(String email) throws Exception {
        signUp(email, 37.7793, -122.4187);
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        AppServer.call("/api/mobile/registerDevice", Map.of("oauth_token", memberToken(email, "Bob")));
        host.binder.syncAndWait();
        // setup returns the controller, so the test can destroy the alert later.
        return Robolectric.buildActivity(LocateUserAlert.class, new Intent(host.app, LocateUserAlert.class).putExtra("com.miritec.ui.USER_ID", bob)).setup();
    }

    @Test
    public void leavingTheAlertWhileLocatingStopsAwaitingTheAnswer() throws Exception {
        ActivityController<LocateUserAlert> alert = locateBob("ann.leave@example.com");
        waitForLocating();
        // The alert registers for the answer while locating is under way.
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(LOCATION_FOUND)));
        alert.pause().stop().destroy();
        // The receiver is removed after the alert is destroyed, so the looper is pumped until it
        // is gone.
        host.runUntil(() -> !shadowOf(host.app).hasReceiverForIntent(new Intent(LOCATION_FOUND)));
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(LOCATION_FOUND)));
    }

    @Test
    public void aMemberTheCarrierCannotFindGetsTheCarrierAdvice() throws Exception {
        signUp("ann.notfound@example.com", 37.7793, -122.4187);
        // This member was added by phone only and accepted carrier locating.
        String carl = instantMember("Carl Lee", "4155550142");
        host.binder.syncAndWait();
        MainActivity main = openMap();

        // For such a member, the tile opens the instant-locate screen instead of the mini profile.
        tile(main, carl).performClick();
        Activity instant = host.follow(main);
        assertTrue(instant instanceof OtherPhoneInstantActivity);
        instant.findViewById(R.id.locate_now).performClick();
        Activity locate = host.follow(instant);
        waitForLocating();
        // The server's push: the member could not be located.
        host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", "le").putExtra("m", "Carl could not be located").putExtra("u", carl));
        // The push makes the locating alert start the failure screen.
        host.runUntil(() -> shadowOf(locate).peekNextStartedActivity() != null);

        Activity failed = host.follow(locate);
        assertTrue(failed instanceof CouldNotLocateAlert);
        assertTrue(Host.visibleTexts(failed.getWindow().getDecorView()).contains("The carrier could not locate Carl's phone."));
        // The third bullet leads to the list of supported carriers.
        failed.findViewById(R.id.txt_bullet3).performClick();
        assertTrue(host.follow(failed) instanceof OtherPhoneSupportedCarrierAlert);
    }

    @Test
    public void withNoFreeLocatesLeftTheUpgradeIsOfferedAndDeclinedUntilPaid() throws Exception {
        String ann = signUp("ann.upgrade@example.com", 37.7793, -122.4187);
        String carl = instantMember("Carl Lee", "4155550143");
        saveLocation(memberToken("ann.upgrade@example.com", "Carl"), 37.7701, -122.4402, 10);
        String token = Settings.loadSettings(host.app).accessToken;
        // Three update requests for the member are made on the server before the map opens.
        for (int i = 0; i < 3; i++) {
            AppServer.call("/api/mobile/v2/startLocationUpdate", Map.of("oauth_token", token, "userId", carl));
        }
        host.binder.syncAndWait();
        MainActivity main = openMap();

        press(main, carl, R.id.btnUpdate);
        Activity offer = host.follow(main);
        assertTrue(offer instanceof InstantUpdateAlert);
        // The offer must show the upgrade price.
        assertTrue(Host.visibleTexts(offer.getWindow().getDecorView()).toString().contains("$4.99"));
        offer.findViewById(R.id.btn_proceed).performClick();
        Activity card = host.follow(offer);
        ((EditText) card.findViewById(R.id.cc_name)).setText("Ann Lee");
        ((EditText) card.findViewById(R.id.card_number)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.zip)).setText("94105");
        card.findViewById(R.id.expire).performClick();
        // Done without touching the spinners gives month "01".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        assertTrue(((EditText) card.findViewById(R.id.expire)).getText().toString().startsWith("01/"));

        card.findViewById(R.id.btn_submit).performClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast());
        // A decline starts nothing.
        assertEquals(null, shadowOf(card).peekNextStartedActivity());

        AppServer.setPaid(ann);
        card.findViewById(R.id.btn_submit).performClick();
        host.runUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent done = shadowOf(card).peekNextStartedActivity();
        Activity success = host.follow(card);
        assertTrue(success instanceof UpgradeSuccessActivity);
        success.findViewById(R.id.continue_btn).performClick();
        // The success screen's result is handed back, and the card screen finishes on it.
        shadowOf(card).receiveResult(done, shadowOf(success).getResultCode(), null);
        assertTrue(card.isFinishing());

        // Paid, the member is located at once.
        host.binder.syncAndWait();
        press(main, carl, R.id.btnUpdate);
        // Paid, Update goes straight to the locating alert with no offer.
        assertEquals(LocateUserAlert.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMemberWithoutTheAppIsAskedToCheckInOrOfferedLocating() throws Exception {
        signUp("ann.request@example.com", 37.7793, -122.4187);
        // This member never registers a device and so has no app.
        String dan = host.binder.sendAddMember("Dan Lee", "", "");
        saveLocation(memberToken("ann.request@example.com", "Dan"), 37.7701, -122.4402, 10);
        host.binder.syncAndWait();
        MainActivity main = openMap();

        press(main, dan, R.id.btnRequest);
        host.run();
        // The sent notice is found by a tag ending in the member's id.
        Notification sent = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.miritec.service.REQUEST_CHECKIN_SENT." + dan, 1050);
        assertEquals("Checkin request sent to Dan", sent.tickerText.toString());

        press(main, dan, R.id.btnUpdate);
        Activity offer = host.follow(main);
        // Update offers on-demand locating instead of locating at once.
        assertTrue(offer instanceof TryOnDemandLocation);
        assertTrue(Host.visibleTexts(offer.getWindow().getDecorView()).toString().contains("Locate Dan's phone now"));
        offer.findViewById(R.id.btn_continue).performClick();
        // Continue leads to setting up tracking of the member's phone.
        assertEquals(OtherPhoneTrackActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
    }
}
