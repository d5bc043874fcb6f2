/*
 * Tests the history screen for one member. It checks the paging of saved points shown ten at a
 * time on a list and on a map, an error answer that closes the screen with a toast, closing the
 * screen while the load is held, and stopping the screen before its service connects. Loads are
 * held with the AsyncTask executor override where the timing matters, and results are delivered by
 * pumping the main looper through Host.
 */
package com.miritec.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.miritec.android.Host;
import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Each test gets a fresh Host with an account already signed up.
     */
    private static Host signUp(String email) throws Exception {
        Host host = new Host();
        host.signUp(email);
        return host;
    }

    private static HistoryActivity open(Host host, String uid) {
        return (HistoryActivity) host.launch(new Intent(host.app, HistoryActivity.class).putExtra(HistoryActivity.EXTRA_USERID, uid));
    }

    /**
     * Builds the row view with no view to recycle and reads its number label.
     */
    private static String number(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.number)).getText().toString();
    }

    @Test
    public void savedPlacesShowTenAtATimeOnTheListAndTheMap() throws Exception {
        Host host = signUp("ann.history@example.com");
        // Saves twelve points. Latitude rises from 37.70 to 37.81 in 0.01 steps, and locage falls
        // in ten-minute steps of 600000 ms, so i=0 is 120 minutes old and i=11 is 10 minutes old.
        for (int i = 0; i < 12; i++) {
            Map<String, String> point = new HashMap<String, String>();
            point.put("oauth_token", Settings.loadSettings(host.app).accessToken);
            point.put("lat", String.valueOf(37.70 + i / 100.0));
            point.put("lon", "-122.40");
            point.put("locage", String.valueOf((12 - i) * 600000));
            AppServer.call("/api/mobile/saveLocation", point);
        }
        HistoryActivity history = open(host, host.binder.getActiveFamilyMemberID());
        ListView list = history.findViewById(R.id.history_list);
        host.runUntil(() -> list.getAdapter() != null);
        // Only ten of the twelve points show at once, numbered from "1.".
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("1.", number(list, 0));

        View period = history.findViewById(R.id.period_selector);
        // Three right presses move the window, which then holds the nine points numbered 4 to 12.
        for (int i = 0; i < 3; i++) {
            period.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("4.", number(list, 0));

        // Tapping a row switches to the map. The mode button then reads "List", and the map holds
        // the same nine points.
        list.performItemClick(null, 0, 0);
        MapView map = history.findViewById(R.id.mapview);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("List", ((Button) history.findViewById(R.id.mode_btn)).getText().toString());
        assertEquals(9, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
        // The centre latitude is compared in microdegrees, with a tolerance of 1.
        assertEquals(37780000, map.getMapCenter().getLatitudeE6(), 1);

        history.findViewById(R.id.mode_btn).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void anErrorAnswerClosesTheScreenWithAToast() throws Exception {
        Host host = signUp("ann.nohistory@example.com");
        // An unknown member id makes the server answer with an error, and the screen closes.
        HistoryActivity history = open(host, "nobody");
        host.runUntil(history::isFinishing);
        assertEquals("Failed to read history records", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheScreenWhileHistoryLoadsClosesItsDialogAndDropsTheLoad() throws Exception {
        Host host = signUp("ann.historyclose@example.com");
        List<Runnable> held = new ArrayList<Runnable>();
        // The load is held so that the screen can be closed while its loading dialog is up.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(host.app, HistoryActivity.class).putExtra(HistoryActivity.EXTRA_USERID, host.binder.getActiveFamilyMemberID())).setup();
        host.run();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Destroying the screen must dismiss its dialog.
        history.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // The held load runs on its own thread and is joined, so it has finished before the looper
        // runs.
        Thread load = new Thread(() -> held.forEach(Runnable::run));
        load.start();
        load.join();
        // Anything the finished load posted now runs, and no toast must come of it.
        host.run();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenStoppedBeforeTheServiceConnectsLetsItsBindingGo() throws Exception {
        Host host = signUp("ann.historyquick@example.com");
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(host.app, HistoryActivity.class).putExtra(HistoryActivity.EXTRA_USERID, host.binder.getActiveFamilyMemberID())).create().start();
        history.stop();
        // The activity itself is the ServiceConnection, and it must be unbound once stopped.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(history.get()));
    }
}
