/*
 * Robolectric tests for the main settings list, where each row either opens a dialog or acts at
 * once. open signs up a new account, keeps the Host and the new uid in fields, and launches the
 * screen with the display name that the logout row shows. Each test taps a row by key, fills in
 * the dialog it opened, and presses the positive button through confirm. It then checks the
 * outcome in stored settings, the binder, the server or the alarm manager.
 */
package com.miritec.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.data.Settings;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.reg.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Host host;
    private String uid;

    private SettingsActivity open(String email) throws Exception {
        host = new Host();
        uid = host.signUp(email);
        host.binder.syncAndWait();
        // This extra is where the summary "Logged in as Ann Lee", checked in the logout test, gets
        // its name.
        return (SettingsActivity) host.launch(new Intent(host.app, SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_ACTIVE_NAME, "Ann Lee"));
    }

    /** Taps the row of this preference, as the list does, and lets what it opens be drawn. */
    static void tap(Host host, PreferenceActivity activity, String key) {
        // Only the screen's direct preferences are searched, and the index is used as the item id
        // as well. A key with no match clicks nothing and raises no error.
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        host.run();
    }

    /**
     * Returns the same dialog, so the call can be chained.
     */
    private static AlertDialog confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Adds the stored access token first, then reads params as name and value pairs, so params
     * must have an even length.
     */
    private Map<String, Object> server(String path, String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("oauth_token", Settings.loadSettings(host.app).accessToken);
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return AppServer.call(path, map);
    }

    /** The repeat interval of the alarm that starts location updates, or 0 when it is not set. */
    private long updateInterval() {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Looks for the alarm whose pending intent carries the send-update action; if there are
        // several, the first one found wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (UpdateDispatch.SEND_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.interval;
            }
        }
        return 0;
    }

    @Test
    public void theLogoutRowLogsOut() throws Exception {
        SettingsActivity settings = open("ann.logout@example.com");
        assertEquals("Logged in as Ann Lee", settings.findPreference("logout").getSummary());

        tap(host, settings, "logout");
        // A second run lets the logout finish after the tap has been handled.
        host.run();
        assertTrue(settings.isFinishing());
        // The screen must finish with the LOGOUT result code and start the login screen.
        assertEquals(SettingsActivity.LOGOUT, shadowOf(settings).getResultCode());
        assertFalse(host.binder.isAuthorized());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordReopensOnAWrongOneAndSavesARightOne() throws Exception {
        SettingsActivity settings = open("ann.password@example.com");
        tap(host, settings, "password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_current_password)).setText("wrong");
        ((EditText) dialog.findViewById(R.id.edit_new_password)).setText("better");
        confirm(dialog);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());

        // A wrong password reopens the form as a new dialog, not as the old one shown again.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        ((EditText) again.findViewById(R.id.edit_current_password)).setText("secret");
        ((EditText) again.findViewById(R.id.edit_new_password)).setText("better");
        confirm(again);
        // The change reaches the server after the click, so the test polls checkLogin until it
        // reports 200. String.valueOf lets the check work whatever type the status has.
        host.runUntil(() -> "200".equals(String.valueOf(server("/api/mobile/checkLogin",
                "login", "ann.password@example.com", "password", "better").get("Status"))));
        assertEquals(200, server("/api/mobile/checkLogin", "login", "ann.password@example.com", "password", "better").get("Status"));
    }

    @Test
    public void mapOptionsAreSavedAndASyncShowsThem() throws Exception {
        SettingsActivity settings = open("ann.maplayers@example.com");
        // The offenders layer starts on for a new member.
        assertTrue(host.binder.getFamilyMember(uid).mapOffenders);
        tap(host, settings, "map");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each click on a text toggles its layer, turning offenders and fire off while police
        // stays on.
        dialog.findViewById(R.id.txt_map_offenders).performClick();
        dialog.findViewById(R.id.txt_map_fire).performClick();
        confirm(dialog);
        host.runUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());

        assertFalse(host.binder.getFamilyMember(uid).mapOffenders);
        assertFalse(host.binder.getFamilyMember(uid).mapFire);
        assertTrue(host.binder.getFamilyMember(uid).mapPolice);
        // The server's map entries must match the change: "so" and "sf" read 0 and "sh" stays 1.
        Map<?, ?> map = (Map<?, ?>) server("/api/mobile/getFamilyInfo").get("Map");
        assertEquals(0, map.get("so"));
        assertEquals(1, map.get("sh"));
        assertEquals(0, map.get("sf"));
    }

    @Test
    public void backgroundTrackingSetsTheUpdateAlarm() throws Exception {
        SettingsActivity settings = open("ann.tracking@example.com");
        tap(host, settings, "tracking");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_frequency)).setProgress(2);
        assertEquals("One Hour", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
        confirm(dialog);
        host.run();
        assertEquals(3600000, Settings.loadSettings(host.app).frequency);
        assertEquals(3600000, updateInterval());

        tap(host, settings, "tracking");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the background text turns tracking off, which must remove the update alarm.
        dialog.findViewById(R.id.txt_background).performClick();
        confirm(dialog);
        host.run();
        assertFalse(Settings.loadSettings(host.app).backgroundEnable);
        assertEquals(0, updateInterval());

        // With tracking off, the network coming back long after the last update starts none.
        Life360Service.getServiceState(host.app).edit().putLong("lastSavedLocation", 1).commit();
        // The last saved location is set to time 1, as old as it can be, before the network comes
        // back.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run();
        assertEquals(0, updateInterval());
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        SettingsActivity settings = open("ann.about@example.com");
        tap(host, settings, "about");
        // The dialog's message must equal the about_text string resource.
        assertEquals(host.app.getString(R.string.about_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
