/*
 * Drives the family list widget and the map widget as the home screen would: a widget id is bound
 * to a provider, the update broadcast is sent, and the looper is run so the provider's work
 * finishes before the view bound to that id is read back from the shadowed AppWidgetManager.
 * Members are made on the app server through its API, which needs a signed-up account's access
 * token. The tests cover signed-out and signed-in rows, paging, per-widget start positions, map
 * configuration and the list widget after logout.
 */
package com.miritec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.WidgetActionActivity;
import com.miritec.android.ui.checkin.PreCheckinAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.reg.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.AppServer;

/**
 * Native graphics give the widgets real bitmaps, which the map test reads pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private Host host;
    private AppWidgetManager manager;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        manager = AppWidgetManager.getInstance(host.app);
        // Robolectric registers manifest receivers by their actions only, so the page buttons'
        // broadcast, which carries data, reaches LifeWidget through its manifest filter given here.
        IntentFilter pages = new IntentFilter(LifeWidget.SET_ACTION);
        // The filter matches only intents with this scheme and the widget authority, with any
        // port.
        pages.addDataScheme("life360");
        pages.addDataAuthority("widget", null);
        host.app.registerReceiver(new LifeWidget(), pages);
    }

    /** Binds a widget id to the provider, as the home screen does when the widget is placed. */
    private int place(int id, Class<?> provider) {
        // Returns the id unchanged so a test can bind and keep it in one expression.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(host.app, provider));
        return id;
    }

    /** The broadcast the system sends to update a provider's widgets. */
    private void update(Class<?> provider, int id) {
        // setClass makes the broadcast explicit, so only the named provider receives it; host.run
        // then carries out what that provider started.
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(host.app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        host.run();
    }

    /** A member who joined through the invite and whose phone saved a location with this accuracy (m). */
    private void addMember(String name, String email, String accuracy) {
        Map<String, String> p = new HashMap<String, String>();
        // The invite uses the signed-up account's token from saved settings, so signUp must run
        // before this.
        p.put("oauth_token", Settings.loadSettings(host.app).accessToken);
        p.put("family", "[{\"name\":\"" + name + "\",\"email\":[\"" + email + "\"]}]");
        AppServer.call("/api/mobile/v2/inviteNewFamilyMembers", p);
        // The invite token is swapped for the new member's own token, under which the location is
        // saved; every member gets the same coordinates, so only the accuracy differs between
        // them.
        String token = (String) AppServer.call("/api/mobile/v2/exchangeToken", Map.of("token", AppServer.inviteToken(email))).get("Token");
        AppServer.call("/api/mobile/saveLocation", Map.of("oauth_token", token, "lat", "37.5", "lon", "-122.25", "accuracy", accuracy));
    }

    private String text(View widget, int id) {
        View v = widget.findViewById(id);
        // Walks from the view up to and including the widget root, so null means hidden at some
        // level, while an empty string means shown but empty.
        for (View p = v; p != widget.getParent(); p = (View) p.getParent()) {
            if (p.getVisibility() != View.VISIBLE) return null;
        }
        return ((TextView) v).getText().toString();
    }

    /** Clicks a view of the widget and returns the screen it opened. */
    private Intent open(View widget, int id) {
        widget.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // activity started.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void familyWidgetSignsInAndPagesThroughTheFamily() throws Exception {
        int id = place(11, LifeWidget.class);
        update(LifeWidget.class, id);
        View widget = shadowOf(manager).getViewFor(id);
        // Signed out, the sign-in button shows and the member rows are hidden.
        assertEquals("Sign in", text(widget, R.id.btn_signin));
        assertEquals(null, text(widget, R.id.txt_member1_when));
        assertEquals(LoginActivity.class.getName(), open(widget, R.id.btn_signin).getComponent().getClassName());

        host.signUp("ann.widget@example.com");
        addMember("Bo Lee", "bo.widget@example.com", "30");
        addMember("Cy Lee", "cy.widget@example.com", "100");
        addMember("Di Lee", "di.widget@example.com", "400");
        update(LifeWidget.class, id);
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(null, text(widget, R.id.btn_signin));
        // Accuracy 30 m is about 98.4 feet, shown as 98 feet and followed by an hour and minute
        // time.
        assertTrue(text(widget, R.id.txt_member1_when).matches("Within 98 feet @ \\d+:\\d\\d [AP]M"));
        // 100 m is about 328.1 feet.
        assertTrue(text(widget, R.id.txt_member2_when).startsWith("Within 328 feet @ "));
        assertNotNull(((ImageView) widget.findViewById(R.id.img_member1_avatar)).getDrawable());
        assertTrue(text(widget, R.id.txt_last_update).startsWith("Last sync: "));
        // Add stays hidden on the first page.
        assertEquals(null, text(widget, R.id.btn_add));

        Intent row = open(widget, R.id.row_member1);
        assertEquals(WidgetActionActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("Bo", row.getStringExtra("com.miritec.ui.FIRST_NAME"));
        assertEquals("S", open(widget, R.id.btn_checkin).getStringExtra("com.life369.ui.STATUS_TYPE"));
        Intent panic = open(widget, R.id.btn_panic);
        assertEquals(PreCheckinAlert.class.getName(), panic.getComponent().getClassName());
        assertEquals("H", panic.getStringExtra("com.life369.ui.STATUS_TYPE"));
        assertEquals(MainActivity.class.getName(), open(widget, R.id.btn_logo).getComponent().getClassName());

        widget.findViewById(R.id.btn_next).performClick();
        host.run();
        // On the next page the first row shows the 400 m member, about 0.249 miles shown as 0.2,
        // and the second row is hidden, so this is the last page: Next is disabled and Add shows.
        assertTrue(text(widget, R.id.txt_member1_when).startsWith("Within 0.2 miles @ "));
        assertEquals(null, text(widget, R.id.txt_member2_when));
        assertFalse(widget.findViewById(R.id.btn_next).isEnabled());
        assertEquals(AddFamilyActivity.class.getName(), open(widget, R.id.btn_add).getComponent().getClassName());

        widget.findViewById(R.id.btn_prev).performClick();
        host.run();
        assertTrue(text(widget, R.id.txt_member1_when).startsWith("Within 98 feet @ "));
        assertFalse(widget.findViewById(R.id.btn_prev).isEnabled());

        widget.findViewById(R.id.btn_refresh).performClick();
        // Running a single task exposes the intermediate syncing text before host.run lets the
        // sync finish and write the new time.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals("Syncing...", text(widget, R.id.txt_last_update));
        host.run();
        assertTrue(text(widget, R.id.txt_last_update).startsWith("Last sync: "));
    }

    @Test
    public void twoFamilyWidgetsKeepTheirOwnRows() throws Exception {
        host.signUp("ann.twowidgets@example.com");
        addMember("Bo Lee", "bo.twowidgets@example.com", "30");
        addMember("Cy Lee", "cy.twowidgets@example.com", "100");
        // Di is invited and has no location yet; the second widget starts at her page.
        AppServer.call("/api/mobile/v2/inviteNewFamilyMembers", Map.of("oauth_token", Settings.loadSettings(host.app).accessToken,
                "family", "[{\"name\":\"Di Lee\",\"email\":[\"di.twowidgets@example.com\"]}]"));
        // Two widgets of the same provider, each with its own preferences file named by the prefix
        // plus its id.
        int first = place(41, LifeWidget.class), second = place(42, LifeWidget.class);
        // The start position lives in the widget's own preferences and is written before any
        // update reads it.
        host.app.getSharedPreferences(LifeWidget.WIDGET_PREFS_PREFIX + second, 0).edit().putInt("com.miritec.widget.START_INDEX", 2).commit();
        update(LifeWidget.class, first);
        assertTrue(text(shadowOf(manager).getViewFor(first), R.id.txt_member1_when).startsWith("Within 98 feet @ "));
        // An empty string rather than null: the row is visible but holds no time.
        assertEquals("", text(shadowOf(manager).getViewFor(second), R.id.txt_member1_when));
        // Paged on to Di, the first widget no longer shows Ann's time in her row.
        host.app.getSharedPreferences(LifeWidget.WIDGET_PREFS_PREFIX + first, 0).edit().putInt("com.miritec.widget.START_INDEX", 2).commit();
        update(LifeWidget.class, first);
        assertEquals("", text(shadowOf(manager).getViewFor(first), R.id.txt_member1_when));
    }

    @Test
    public void mapWidgetShowsTheChosenMemberAndOutlivesLogout() throws Exception {
        host.signUp("ann.mapwidget@example.com");
        addMember("Bo Lee", "bo.mapwidget@example.com", "30");
        // syncAndWait fills the app's family data before the configure screen lists it.
        host.binder.syncAndWait();
        int id = place(21, LifeWidgetMap.class);
        Activity configure = host.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(host.app, LifeWidgetMapConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = configure.findViewById(R.id.list_family);
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i));
        }
        assertEquals(List.of("Ann Lee", "Bo Lee"), names);
        // Position 1 is the second entry, the invited member.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        // The map is downloaded in the background.
        host.runUntil(() -> shadowOf(manager).getViewFor(id) != null);

        Bitmap map = ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.img_map)).getDrawable()).getBitmap();
        // The map is 150 pixels wide; the corner pixel keeps the map's colour, while the pixel
        // near the middle (75 is half the width) differs from it.
        assertEquals(150, map.getWidth());
        assertEquals(0xFFE8E4D8, map.getPixel(2, 2));
        assertTrue(map.getPixel(75, 70) != 0xFFE8E4D8);

        // A list widget placed while signed in; once the logout has been handled it must show the
        // sign-in button.
        int listWidget = place(31, LifeWidget.class);
        // The logout is started by action alone, as the app starts its own service, and host.run
        // then runs what it set off.
        host.app.startService(new Intent(host.app.getPackageName() + Life360Service.LOGOUT_EXT));
        host.run();
        assertEquals("Sign in", text(shadowOf(manager).getViewFor(listWidget), R.id.btn_signin));
    }

}
