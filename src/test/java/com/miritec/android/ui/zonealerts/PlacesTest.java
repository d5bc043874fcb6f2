/*
 * Robolectric tests for places and their arrive and leave alerts. They cover adding a place,
 * choosing alerts for it, listing those alerts on both alert screens, opening an alert's own
 * screen, and the zone map's pan callbacks. signedIn creates an account with a second member, Bob
 * Lee, who is the single row each alert list shows. home saves a place directly through
 * GeofenceLoader for tests that need one to exist. Screens built with ActivityController are
 * stepped through their lifecycle by hand to check what survives a restart or a recreate.
 */
package com.miritec.android.ui.zonealerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.miritec.android.Host;
import com.miritec.android.api.geofence.loader.GeofenceLoader;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.settings.AlertSettingsActivity;
import com.miritec.android.ui.settings.PlaceAlertsSettingsActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private static Host signedIn(String email) throws Exception {
        Host host = new Host();
        host.signUp(email);
        // Bob is added with an empty email and phone; only his name matters to the alert rows.
        host.binder.sendAddMember("Bob Lee", "", "");
        host.binder.syncAndWait();
        return host;
    }

    @Test
    public void aPlaceAddedWithItsAlertsIsListedAgain() throws Exception {
        final Host host = signedIn("ann.places12@example.com");
        // A last known network location is set, and the new place's latitude is later checked
        // against it.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.7749);
        here.setLongitude(-122.4194);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        ActivityController<PlaceAlertsSettingsActivity> screen = Robolectric.buildActivity(PlaceAlertsSettingsActivity.class,
                new Intent(host.app, PlaceAlertsSettingsActivity.class)).setup();
        Activity list = screen.get();
        host.runUntil(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_places_layout).getVisibility());
        list.findViewById(R.id.add_place_button).performClick();
        // The list is paused and stopped by hand, as if the add screen covered it, so it can be
        // restarted later.
        screen.pause().stop();
        AddPlaceActivity add = (AddPlaceActivity) host.follow(list);
        ((EditText) add.findViewById(R.id.edit_zone_name)).setText("Home");
        ((SeekBar) add.findViewById(R.id.zone_seekbar)).setProgress(50);
        add.findViewById(R.id.saveButton).performClick();

        final EditPlaceAlertsActivity edit = (EditPlaceAlertsActivity) host.follow(add);
        final ListView members = edit.findViewById(R.id.alertListView);
        // Bob's row appears after loading, and its visible texts are his name and the two checkbox
        // labels.
        host.runUntil(() -> members.getChildCount() == 1);
        assertEquals(List.of("Bob Lee", "Arrives", "Leaves"), Host.visibleTexts(members));
        ((CheckBox) members.getChildAt(0).findViewById(R.id.chk_leave)).performClick();
        edit.findViewById(R.id.btn_done).performClick();
        assertTrue(edit.isFinishing());
        // The edit screen's result is handed to the add screen under the edit screen's own intent.
        // The add screen must then finish with result code 112.
        shadowOf(add).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(add.isFinishing());
        assertEquals(112, shadowOf(add).getResultCode());

        // Back on the list, which shows the new place.
        screen.restart().start().resume();
        ListView rows = list.findViewById(R.id.lsComposer);
        host.runUntil(() -> rows.getChildCount() == 1);
        assertEquals(List.of("Bob Lee", "Home", "Arrives", "Leaves"), Host.visibleTexts(rows));
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.chk_arrive)).isChecked());
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.chk_leave)).isChecked());
        // Adapter items are GeofenceAlert objects, whose place carries the radius and location
        // that were saved.
        GeofencePlace home = ((GeofenceAlert) rows.getAdapter().getItem(0)).getPlace();
        assertEquals(804.672f, home.getRadius(), 0.001f);
        assertEquals(37.7749, home.getLocation().getLatitude(), 1e-6);

        // The general alert settings screen must list the same single row.
        Activity alerts = host.launch(new Intent(host.app, AlertSettingsActivity.class));
        ListView sameRows = alerts.findViewById(R.id.lsComposer);
        host.runUntil(() -> sameRows.getChildCount() == 1);
        assertEquals(List.of("Bob Lee", "Home", "Arrives", "Leaves"), Host.visibleTexts(sameRows));
    }

    @Test
    public void aNewPlaceNeedsNoLastLocationAndItsAlertOpensItsAlerts() throws Exception {
        Host host = signedIn("ann.alert12@example.com");
        // No last location is set for this account, yet saving must still work.
        AddPlaceActivity add = (AddPlaceActivity) host.launch(new Intent(host.app, AddPlaceActivity.class));
        ((EditText) add.findViewById(R.id.edit_zone_name)).setText("School");
        add.findViewById(R.id.saveButton).performClick();
        // The screen started after saving carries the new place as its extra.
        GeofencePlace school = host.follow(add).getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
        assertEquals("School", school.getName());

        // Index 1 of the family ids is taken as Bob's, after Ann at 0.
        String bob = host.binder.getFamilyUserIDs().get(1);
        // A violation from 7200000 ms ago, that is two hours, which is why the screen must show
        // "Arrival Time: 2 hours ago".
        GeofenceViolation violation = new GeofenceViolation("v1", school.getPlaceId(), bob, "", "in", System.currentTimeMillis() - 7200000);
        // Given a violation but a null place, the alert screen must close at once.
        assertTrue(host.launch(new Intent(host.app, GeofenceTriggeredAlert.class)
                .putExtra("com.miritec.ui.VIOLATION_OBJECT", violation)
                .putExtra("com.miritec.ui.PLACE_OBJECT", (GeofencePlace) null)).isFinishing());
        Intent arrived = new Intent(host.app, GeofenceTriggeredAlert.class)
                .putExtra("com.miritec.ui.PLACE_OBJECT", school)
                .putExtra("com.miritec.ui.VIOLATION_OBJECT", violation)
                .putExtra("com.miritec.ui.TITLE", "Bob Lee arrived at School");
        final Activity alert = host.launch(arrived);
        // Waits until "Unknown" appears among the texts, then checks the title and the relative
        // arrival time.
        host.runUntil(() -> Host.visibleTexts(alert.getWindow().getDecorView()).contains("Unknown"));
        assertTrue(Host.visibleTexts(alert.getWindow().getDecorView()).containsAll(List.of("Bob Lee arrived at School", "Arrival Time: 2 hours ago")));
        alert.findViewById(R.id.btn_edit_alerts).performClick();
        Intent next = shadowOf(alert).getNextStartedActivity();
        assertEquals(EditPlaceAlertsActivity.class.getName(), next.getComponent().getClassName());
        // The edit button must pass on the very place the alert was opened with.
        assertEquals(school, next.getParcelableExtra("com.miritec.ui.PLACE_OBJECT"));
    }

    private static GeofencePlace home(Host host) throws Exception {
        Location here = new Location("geofence");
        here.setLatitude(37.7749);
        here.setLongitude(-122.4194);
        // The place is built with an empty id, a 304.8 radius, and the active member as its owner.
        GeofencePlace home = new GeofencePlace("", "Home", here, 304.8f, host.binder.getActiveFamilyMemberID());
        new GeofenceLoader(host.app, null).savePlace(home);
        return home;
    }

    @Test
    public void theAlertSettingsListEachPlaceOnceAfterTheScreenComesBack() throws Exception {
        Host host = signedIn("ann.again12@example.com");
        home(host);
        ActivityController<AlertSettingsActivity> screen = Robolectric.buildActivity(AlertSettingsActivity.class,
                new Intent(host.app, AlertSettingsActivity.class)).setup();
        ListView rows = screen.get().findViewById(R.id.lsComposer);
        host.runUntil(() -> rows.getChildCount() == 1);
        final List<String> changes = new ArrayList<String>();
        // The observer records data changes, so the test waits for the reload after the restart
        // instead of counting rows too early.
        rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes.add("rows");
            }
        });
        screen.pause().stop().restart().start().resume();
        host.runUntil(() -> !changes.isEmpty());
        // One row after the reload means the restart replaced the rows instead of adding the place
        // a second time.
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void thePlaceAlertsOpenWithoutAPlaceAndTakeAnEditedPlaceBeforeTheyResume() throws Exception {
        Host host = signedIn("ann.edit12@example.com");
        // Without a place extra, the screen must stay open.
        assertFalse(host.launch(new Intent(host.app, EditPlaceAlertsActivity.class)).isFinishing());

        Intent open = new Intent(host.app, EditPlaceAlertsActivity.class).putExtra("com.miritec.ui.PLACE_OBJECT", home(host));
        EditPlaceAlertsActivity edit = (EditPlaceAlertsActivity) host.launch(open);
        host.runUntil(() -> edit.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        edit.findViewById(R.id.btn_edit_place).performClick();
        ShadowActivity.IntentForResult editing = shadowOf(edit).getNextStartedActivityForResult();
        // Android made the screen again while the place was edited; the result comes before onResume.
        ActivityController<EditPlaceAlertsActivity> again = Robolectric.buildActivity(EditPlaceAlertsActivity.class, open).create().start();
        // The place from the edit request is moved to latitude 38 and returned with result code
        // 115 to the recreated screen before it resumes.
        GeofencePlace moved = editing.intent.getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
        moved.getLocation().setLatitude(38);
        shadowOf(again.get()).receiveResult(editing.intent, 115, new Intent().putExtra("com.miritec.ui.PLACE_OBJECT", moved));
        again.resume();
        // 38 degrees in microdegrees is 38000000, so the map centre must follow the returned
        // place.
        assertEquals(38000000, ((ZoneMapView) again.get().findViewById(R.id.zoneMapView)).getMapCenter().getLatitudeE6());
    }

    @Test
    public void aPlaceMapTellsThatThePanIsReleasedAfterItWasDrawnMoved() throws Exception {
        // The listener is a dynamic proxy that records the name of each method called on it, so no
        // method of the interface needs writing out.
        ZoneMapView map = new ZoneMapView(RuntimeEnvironment.getApplication(), "key");
        final List<String> told = new ArrayList<String>();
        map.setOnPanAndZoomListener((PanAndZoomListener) Proxy.newProxyInstance(PanAndZoomListener.class.getClassLoader(),
                new Class<?>[] {PanAndZoomListener.class}, (proxy, method, args) -> {
                    told.add(method.getName());
                    return null;
                }));
        // The map is laid out at 480 by 800 and drawn once. The finger goes down at the centre,
        // moves up 100 px, the map is drawn twice, and the finger lifts; the pan-released callback
        // must then have been called.
        map.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 240, 300, 0));
        map.draw(canvas);
        map.draw(canvas);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 240, 300, 0));
        assertTrue(told.contains("onPanReleased"));
    }
}
