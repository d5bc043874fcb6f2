/*
 * Robolectric tests for the family screens: the family list, a member's page, the member editor
 * with its photo pick and crop, and deleting members. signUp stores the new Host in a field that
 * the helpers read, so each test must call it first. Results of screens started for a result are
 * handed back by hand through answer or receiveResult, because the test plays both the caller and
 * the called screen. Server state is checked through serverMember, which finds a member in the
 * server's family info by id.
 */
package com.miritec.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.emergency.ZoomCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FamilyPreferencesActivityTest {
    private Host host;

    /**
     * Syncs right after sign-up, so the binder holds the family before any screen opens.
     */
    private String signUp(String email) throws Exception {
        host = new Host();
        String uid = host.signUp(email);
        host.binder.syncAndWait();
        return uid;
    }

    /**
     * Collects the titles in screen order, which the tests compare against lists of member names.
     */
    private static List<String> rows(FamilyPreferencesActivity family) {
        List<String> titles = new ArrayList<String>();
        PreferenceScreen screen = family.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks an item of the screen's options menu. */
    private static void menu(Activity activity, int id) {
        // A PopupMenu supplies a real Menu for the activity's own onCreateOptionsMenu to fill; the
        // item with the given id is then performed.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
    }

    private Map<?, ?> serverMember(String uid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", Settings.loadSettings(host.app).accessToken);
        // Returns null when no member has this id, which is how the delete test recognizes a
        // removed member.
        for (Object m : (List<?>) AppServer.call("/api/mobile/getFamilyInfo", params).get("FamilyMemberInfo")) {
            if (uid.equals(((Map<?, ?>) m).get("id"))) {
                return (Map<?, ?>) m;
            }
        }
        return null;
    }

    /** Hands the screen the result of the screen it started for one. */
    private static void answer(Activity activity, ShadowActivity.IntentForResult started, Activity answering) {
        // Delivers the result code and data that the answering screen set, under the intent that
        // started it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
    }

    @Test
    public void aMemberIsOpenedFromTheListAndEditedWithANewPhoto() throws Exception {
        signUp("ann.family@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "bob.family@example.com", "5550100");
        host.binder.syncAndWait();
        FamilyPreferencesActivity family = (FamilyPreferencesActivity) host.launch(new Intent(host.app, FamilyPreferencesActivity.class));
        // With the list still open, a third member is added and a plain sync runs, so the rows
        // must grow to three without reopening the screen.
        assertEquals(List.of("Ann Lee", "Bob Lee"), rows(family));
        host.binder.sendAddMember("Cid Lee", "cid.family@example.com", "");
        host.binder.sync();
        host.runUntil(() -> rows(family).size() == 3);

        // Uses the tap helper from SettingsActivityTest, keyed by Bob's uid, so member rows must
        // use the member id as their preference key.
        SettingsActivityTest.tap(host, family, bob);
        MemberPreferencesActivity member = (MemberPreferencesActivity) host.follow(family);
        assertEquals("Bob Lee", ((TextView) member.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("bob.family@example.com", ((TextView) member.findViewById(R.id.txt_email)).getText().toString());

        menu(member, R.id.btn_edit);
        ShadowActivity.IntentForResult editing = shadowOf(member).getNextStartedActivityForResult();
        EditFamilyMemberActivity edit = (EditFamilyMemberActivity) host.launch(editing.intent);
        ((EditText) edit.findViewById(R.id.edit_name_first)).setText("Rob");
        ((EditText) edit.findViewById(R.id.edit_phone)).setText("5550123");
        ((CheckBox) edit.findViewById(R.id.chk_admin)).setChecked(true);

        edit.findViewById(R.id.img_avatar).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The pick intent wraps an inner intent in EXTRA_INTENT, and that inner intent must point
        // at the external images store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // A 300 by 200 solid blue PNG is written to the cache directory and returned as the picked
        // image by file uri.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(host.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult cropping = shadowOf(edit).getNextStartedActivityForResult();
        ZoomCropActivity crop = (ZoomCropActivity) host.launch(cropping.intent);
        // The crop screen loads its image after launch, so save is pressed only once the view
        // holds a drawable.
        host.runUntil(() -> ((ImageView) crop.findViewById(R.id.img)).getDrawable() != null);
        crop.findViewById(R.id.bt_save).performClick();
        answer(edit, cropping, crop);

        edit.findViewById(R.id.btn_save).performClick();
        host.runUntil(edit::isFinishing);
        // The save is checked on the server: the new first name, the admin flag, a picture file
        // name, and the phone as the first communication entry.
        Map<?, ?> saved = serverMember(bob);
        assertEquals("Rob", saved.get("firstName"));
        assertEquals(true, saved.get("isAdmin"));
        assertNotNull(saved.get("picFileName"));
        assertEquals("5550123", ((Map<?, ?>) ((List<?>) saved.get("CommunicationInfo")).get(0)).get("value"));

        // Handing the editor's result back must make the member page show "Rob Lee", the new first
        // name with the unchanged last name.
        answer(member, editing, edit);
        assertEquals("Rob Lee", ((TextView) member.findViewById(R.id.txt_name)).getText().toString());
    }

    /**
     * Deletes through the menu item and the confirm dialog's positive button, then waits for the
     * member page to close.
     */
    private void delete(MemberPreferencesActivity member) {
        menu(member, R.id.btn_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(member::isFinishing);
    }

    @Test
    public void deletingAMemberRemovesThemAndDeletingOneselfLogsOut() throws Exception {
        String ann = signUp("ann.delete@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "bob.delete@example.com", "");
        host.binder.syncAndWait();
        Intent open = new Intent(host.app, MemberPreferencesActivity.class);

        // The member page takes the member object as an extra. Deleting another member must keep
        // the session alive.
        delete((MemberPreferencesActivity) host.launch(new Intent(open).putExtra("com.miritec.ui.FAMILY_MEMBER", host.binder.getFamilyMember(bob))));
        assertEquals(null, serverMember(bob));
        assertTrue(host.binder.isAuthorized());

        // Deleting the signed-in user's own entry must end the session.
        delete((MemberPreferencesActivity) host.launch(new Intent(open).putExtra("com.miritec.ui.FAMILY_MEMBER", host.binder.getFamilyMember(ann))));
        assertFalse(host.binder.isAuthorized());
    }

    @Test
    public void theFamilyListFollowsUpdatesAfterARestartAndLeavesNoReceiverOnceClosed() throws Exception {
        signUp("ann.receiver@example.com");
        // As on Android, unbinding the service does not call onServiceDisconnected.
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<FamilyPreferencesActivity> family = Robolectric.buildActivity(FamilyPreferencesActivity.class).setup();
        host.run();
        // The list goes through a full restart while open, before the new member is added.
        family.pause().stop().restart().start().resume();
        host.binder.sendAddMember("Bob Lee", "bob.receiver@example.com", "");
        // sync() alone is lost if the update thread is just ending; syncAndWait() starts another.
        host.binder.syncAndWait();
        host.runUntil(() -> rows(family.get()).size() == 2);
        assertEquals(List.of("Ann Lee", "Bob Lee"), rows(family.get()));

        // Once the screen is destroyed, no receiver for the family update action may remain
        // registered.
        family.pause().stop().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction("com.miritec.ui.FAMILY_SETTINGS_UPDATE"));
        }
    }
}
