/*
 * Robolectric tests drive the account screens the way a user does. Each test signs up a fresh
 * account through Host, opens a screen, clicks views or preference rows, and waits with runUntil
 * for work that finishes after the click. It then checks both the screen and what the in-process
 * AppServer reports. The login helper asks the server directly, so a password change or an account
 * deletion is proven by the server's answer rather than by the screen alone. KeptSounds records
 * each cursor its query returns, so a test can check that the screen closed them.
 */
package com.miritec.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TableLayout;

import com.miritec.android.Host;
import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.storage.SettingsStore;
import com.miritec.android.ui.reg.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Posts the login form to the server's mobile login endpoint and returns the parsed answer.
     * The tests read its "Status" entry, expecting 200 for an accepted pair and 403 for a rejected
     * one.
     */
    private static Map<String, Object> login(String email, String password) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("login", email);
        p.put("password", password);
        return AppServer.call("/api/mobile/v2/login", p);
    }

    private static Activity open(Host host, Class<? extends Activity> screen) {
        return host.launch(new Intent(host.app, screen));
    }

    /** Clicks a preference's row as a user does. */
    private static void click(PreferenceActivity screen, String key) {
        // The root adapter lists the rows in the order the list view shows them, so index i is the
        // position to click, and its item id is passed along as the list itself would pass it.
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, rows.getItemId(i));
                return;
            }
        }
        // Failing here keeps a mistyped or removed key from passing as a click that did nothing.
        throw new AssertionError("No row " + key);
    }

    @Test
    public void changePasswordTellsAWrongCurrentOneAndSavesTheNewOne() throws Exception {
        Host host = new Host();
        host.signUp("ann.pw12@example.com");
        final Activity screen = open(host, ChangePasswordActivity.class);
        EditText current = screen.findViewById(R.id.edit_current_password);
        ((EditText) screen.findViewById(R.id.edit_new_password)).setText("better");

        // A wrong current password must raise a toast and leave the screen open. runUntil waits
        // for the toast instead of expecting it to be shown during the click.
        current.setText("wrong");
        screen.findViewById(R.id.btn_ok).performClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The new password typed earlier stays in its field, so only the current-password field
        // changes on the second try.
        current.setText("secret");
        screen.findViewById(R.id.btn_ok).performClick();
        host.runUntil(screen::isFinishing);
        // Both logins are checked, so the test proves the new password works and the old one no
        // longer does.
        assertEquals(200, login("ann.pw12@example.com", "better").get("Status"));
        assertEquals(403, login("ann.pw12@example.com", "secret").get("Status"));
    }

    @Test
    public void deleteAccountListsTheFamilyThenDeletesAndLogsOut() throws Exception {
        Host host = new Host();
        host.signUp("ann.del12@example.com");
        // Adding a second member and syncing gives the family two people, which is what the member
        // table must list.
        host.binder.sendAddMember("Bob Lee", "bob.del12@example.com", "");
        host.binder.syncAndWait();

        Activity account = open(host, AccountSettingsActivity.class);
        click((PreferenceActivity) account, "cancel");
        Activity first = host.follow(account);
        final TableLayout members = first.findViewById(R.id.memberListTableLayout);
        // The table fills in after the screen opens, so the test waits for exactly two rows, one
        // per member.
        host.runUntil(() -> members.getChildCount() == 2);
        assertTrue(Host.visibleTexts(members).containsAll(List.of("Ann Lee", "Bob Lee")));

        first.findViewById(R.id.yesContinueButton).performClick();
        Activity confirm = host.follow(first);
        RadioGroup reasons = confirm.findViewById(R.id.cancelAccountRadioGroup);
        // The confirm screen must offer six reasons; clicking index 5, the last one, picks a
        // reason before delete is pressed.
        assertEquals(6, reasons.getChildCount());
        reasons.getChildAt(5).performClick();
        confirm.findViewById(R.id.deleteAccountButton).performClick();
        host.runUntil(confirm::isFinishing);

        // Deletion is checked three ways: the login screen was started, the binder no longer
        // reports an authorized session, and the server rejects the old credentials.
        assertEquals(LoginActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertFalse(host.binder.isAuthorized());
        assertEquals(403, login("ann.del12@example.com", "secret").get("Status"));
    }

    @Test
    public void theDeleteAccountScreensComeBackWithOneRowAMemberAndLeaveNoReceiver() throws Exception {
        Host host = new Host();
        host.signUp("ann.back12@example.com");
        host.binder.sendAddMember("Bob Lee", "bob.back12@example.com", "");
        host.binder.syncAndWait();
        // As on Android, unbinding the service does not call onServiceDisconnected.
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);

        // Built through Robolectric's controller instead of Host.launch, so the test can step the
        // lifecycle by hand.
        ActivityController<DeleteAccountActivity> first = Robolectric.buildActivity(DeleteAccountActivity.class).setup();
        host.run();
        // A full stop-and-restart cycle. Afterwards the table must still hold two rows, not a
        // second copy of each member.
        first.pause().stop().restart().start().resume();
        host.run();
        assertEquals(2, ((TableLayout) first.get().findViewById(R.id.memberListTableLayout)).getChildCount());

        ActivityController<ConfirmDeleteAccountActivity> confirm = Robolectric.buildActivity(ConfirmDeleteAccountActivity.class).setup();
        host.run();
        confirm.pause().stop().restart().start().resume();
        host.run();
        // Once the screen is destroyed, no registered receiver may still listen for the family
        // update action.
        confirm.pause().stop().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction("com.miritec.ui.FAMILY_SETTINGS_UPDATE"));
        }
    }

    /** The phone's notification sounds, keeping each cursor handed out. */
    public static class KeptSounds extends Host.MediaStoreProvider {
        /**
         * This list is static state, so the test clears it before installing the provider and then
         * reads it after the screen has run.
         */
        static final List<Cursor> handedOut = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each cursor is recorded before it is returned, so the list holds exactly the cursors
            // the screen received.
            Cursor sounds = super.query(uri, projection, selection, args, order);
            handedOut.add(sounds);
            return sounds;
        }
    }

    @Test
    public void alertOptionsCloseTheSoundListsTheyRead() throws Exception {
        Host host = new Host();
        host.signUp("ann.sounds12@example.com");
        KeptSounds.handedOut.clear();
        // Installs KeptSounds under the media store authority, so the screen's sound queries go
        // through it.
        Robolectric.setupContentProvider(KeptSounds.class, MediaStore.AUTHORITY);
        open(host, AlertOptionsActivity.class);
        // The non-empty check keeps the loop below from passing with nothing to check.
        assertFalse(KeptSounds.handedOut.isEmpty());
        for (Cursor sounds : KeptSounds.handedOut) {
            assertTrue(sounds.isClosed());
        }
    }

    @Test
    public void alertOptionsKeepTheChosenSound() throws Exception {
        Host host = new Host();
        host.signUp("ann.alerts12@example.com");
        PreferenceActivity screen = (PreferenceActivity) open(host, AlertOptionsActivity.class);
        click(screen, "pref_alert_sound");
        android.app.AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
        // Picks item 1, the second entry of the sound list. The assertions below expect it to be
        // Bell at /system/media/bell.ogg.
        shadowOf(sounds).clickOnItem(1);
        // The list closes itself through a post to its window that Robolectric does not run.
        sounds.dismiss();
        host.run();

        // The choice is read back twice: from the stored setting, and from the summary of a
        // freshly opened screen, which shows the sound's title.
        assertEquals("/system/media/bell.ogg", SettingsStore.getString(host.app, "messageNotifySound", null));
        screen = (PreferenceActivity) open(host, AlertOptionsActivity.class);
        assertEquals("Bell", screen.findPreference("pref_alert_sound").getSummary());
    }

    @Test
    public void mapOptionsSendTheLayerToTheServer() throws Exception {
        Host host = new Host();
        host.signUp("ann.map12@example.com");
        final PreferenceActivity screen = (PreferenceActivity) open(host, MapOptionsActivity.class);
        final CheckBoxPreference hospitals = (CheckBoxPreference) screen.findPreference("pref_map_hospital");
        // Hospitals start shown, so one click turns the layer off.
        assertTrue(hospitals.isChecked());

        click(screen, "pref_map_hospital");
        // Waits until the active member's own copy of the flag changes, then asks the server,
        // whose "sh" map entry must then read 0.
        host.runUntil(() -> !hospitalsShown(host));
        Map<String, String> p = new HashMap<String, String>();
        p.put("oauth_token", Settings.loadSettings(host.app).accessToken);
        assertEquals(0, ((Map<?, ?>) AppServer.call("/api/mobile/getFamilyInfo", p).get("Map")).get("sh"));
        assertFalse(hospitals.isChecked());
    }

    /**
     * Wraps the binder call so it can run inside a runUntil lambda, which cannot throw the checked
     * RemoteException. A failure ends the test as an assertion error.
     */
    private static boolean hospitalsShown(Host host) {
        try {
            return host.binder.getActiveFamilyMember().mapHospitals;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
