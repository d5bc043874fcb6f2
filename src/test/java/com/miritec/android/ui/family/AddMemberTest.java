/*
 * Covers adding a family member from the map's tile row, by the kind of phone the person has.
 * openMap signs up and waits for the tiles. The add helpers fill in the add screen, press
 * continue, and wait with next until the following screen starts. choose ticks a phone-kind radio
 * button and continues the same way. The tests follow the invite, join-family, other-phone,
 * no-phone and not-tracked paths, checking screens, texts, the synced family and the invite tokens
 * the server issued. One test swaps the login check for an offline shadow to show that a retry
 * does not add the member twice.
 */
package com.miritec.android.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.miritec.android.Host;
import com.miritec.android.HostContacts;
import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.AddMemberNoteActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneCongratulationsActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneRequestedActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.alerts.SendInviteAlert;
import com.miritec.android.ui.gpscheckout.GpsBuyActivity;
import com.miritec.android.ui.instantupdate.OtherPhoneUnacceptedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** Adding a family member from the map, by the kind of phone they have. */
@RunWith(RobolectricTestRunner.class)
public class AddMemberTest {
    /**
     * JUnit makes one instance per test, so every test starts with its own Host.
     */
    final Host host;

    public AddMemberTest() throws Exception {
        host = new Host();
    }

    /** Signs up Ann and opens the map with the family's tiles. */
    MainActivity openMap(String email) throws Exception {
        host.signUp(email);
        MainActivity main = (MainActivity) host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, MainActivity.class));
        LinearLayout tiles = main.findViewById(R.id.family_members_photos);
        // Waits until the tile row has more than one child, so that the "+" tile and the member
        // tiles can be found.
        host.runUntil(() -> tiles.getChildCount() > 1);
        return main;
    }

    /** Fills in the add screen opened from the gallery's "+" tile; returns the screen it goes on to. */
    Activity add(MainActivity main, String name, String email, String phone) {
        // The add tile is found by its "+" tag, not by position in the row.
        main.findViewById(R.id.family_members_photos).findViewWithTag("+").performClick();
        return add(host.follow(main), name, email, phone);
    }

    Activity add(Activity add, String name, String email, String phone) {
        ((EditText) add.findViewById(R.id.edit_fullname)).setText(name);
        ((EditText) add.findViewById(R.id.edit_email)).setText(email);
        ((EditText) add.findViewById(R.id.edit_phone)).setText(phone);
        add.findViewById(R.id.btn_continue).performClick();
        // The screen after continue appears only after network work, so this waits for it rather
        // than following at once.
        return next(add);
    }

    /** Waits for the screen that this one starts, and opens it. */
    Activity next(Activity from) {
        // peekNextStartedActivity leaves the intent in place, so follow can still take it once it
        // has arrived.
        host.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return host.follow(from);
    }

    /**
     * kind is the id of the radio button to tick, such as R.id.rb_android.
     */
    Activity choose(Activity choosePhone, int kind) {
        ((RadioButton) choosePhone.findViewById(kind)).setChecked(true);
        choosePhone.findViewById(R.id.btn_continue).performClick();
        return next(choosePhone);
    }

    @Test
    public void aMemberWithASmartphoneIsInvited() throws Exception {
        MainActivity main = openMap("ann.add@example.com");
        main.findViewById(R.id.family_members_photos).findViewWithTag("+").performClick();
        Activity add = host.follow(main);
        // A photo: picked from the gallery, then cropped.
        add.findViewById(R.id.img_avatar).performClick();
        // Two results arrive in order: first the picked gallery image, then the crop result
        // carrying a 70 x 70 bitmap under "img_profile".
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Bitmap photo = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("img_profile", photo));
        Activity choosePhone = add(add, "Dee Lee", "dee.add@example.com", "4155550150");
        assertTrue(choosePhone instanceof ChoosePhoneActivity);
        // The add screen hands the new member's id to the phone chooser, which shows the member
        // was created before the phone kind is picked.
        String dee = choosePhone.getIntent().getStringExtra("com.miritec.ui.USER_ID");
        assertEquals("Dee", host.binder.getFamilyMember(dee).getFirstName());
        // A photo link on the synced member shows that the cropped photo was saved with the
        // member.
        assertNotNull(host.binder.getFamilyMember(dee).photoLink);

        Activity sent = choose(choosePhone, R.id.rb_android);
        assertTrue(sent instanceof InviteSentActivity);
        List<String> texts = Host.visibleTexts(sent.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Dee needs the app on their phone", "A copy of the invite was sent to ann.add@example.com.")));
        assertNotNull(AppServer.inviteToken("dee.add@example.com"));
    }

    /** The login check that follows adding a member, failing as when the connection drops. */
    @Implements(SignIn.class)
    public static class LoginCheckOffline {
        @Implementation
        protected static JSONObject checkLogin(Context context, String login) {
            // A null result stands for the login check getting no answer, as when the connection
            // drops.
            return null;
        }
    }

    /** Opens the photo chooser, which covers the screen, and cancels it. */
    void returnFromPhotoPicker(Activity add) {
        add.findViewById(R.id.img_avatar).performClick();
        Intent chooser = shadowOf(add).getNextStartedActivity();
        Instrumentation screen = new Instrumentation();
        screen.callActivityOnPause(add);
        screen.callActivityOnStop(add);
        screen.callActivityOnRestart(add);
        screen.callActivityOnStart(add);
        shadowOf(add).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        screen.callActivityOnResume(add);
    }

    @Test
    @Config(shadows = LoginCheckOffline.class, instrumentedPackages = "com.miritec.android.communication.http.requests")
    public void aMemberAddedBeforeTheLoginCheckFailedIsNotAddedAgainOnRetry() throws Exception {
        MainActivity main = openMap("ann.retry@example.com");
        main.findViewById(R.id.family_members_photos).findViewWithTag("+").performClick();
        Activity add = host.follow(main);
        ((EditText) add.findViewById(R.id.edit_fullname)).setText("Gil Lee");
        ((EditText) add.findViewById(R.id.edit_email)).setText("gil.retry@example.com");
        add.findViewById(R.id.btn_continue).performClick();
        // The failed login check is reported by a toast, and no next screen is started.
        host.runUntil(() -> ShadowToast.shownToastCount() > 0);
        assertNull(shadowOf(add).peekNextStartedActivity());

        // An email corrected before a photo is picked stays when the picker returns, both before
        // and after the new member is synced.
        ((EditText) add.findViewById(R.id.edit_email)).setText("gil.fixed@example.com");
        returnFromPhotoPicker(add);
        // Syncing between the two returns checks that the typed email survives both before and
        // after the new member reaches the local family.
        host.binder.syncAndWait();
        returnFromPhotoPicker(add);
        assertEquals("gil.fixed@example.com", ((EditText) add.findViewById(R.id.edit_email)).getText().toString());

        // The retry now gets through to the phone chooser.
        assertTrue(add(add, "Gil Lee", "gil.fixed@example.com", "") instanceof ChoosePhoneActivity);
        host.binder.syncAndWait();
        List<String> family = new ArrayList<String>();
        for (String uid : host.binder.getFamilyUserIDs()) {
            family.add(host.binder.getFamilyMember(uid).getFirstName());
        }
        // Only Ann and Gil are in the family, so the retry reused the member already created
        // instead of adding Gil a second time.
        assertEquals(List.of("Ann", "Gil"), family);
    }

    @Test
    public void aContactPickedByNameFillsInItsEmailAndPhone() throws Exception {
        // Installed before the add screen opens, so the name field's suggestions can draw on this
        // contact.
        HostContacts.install().add("Gus Ray", "gus.card@example.com", "4155550160");
        MainActivity main = openMap("ann.card@example.com");
        main.findViewById(R.id.family_members_photos).findViewWithTag("+").performClick();
        Activity add = host.follow(main);
        AutoCompleteTextView name = add.findViewById(R.id.edit_fullname);
        // "Ra" matches the contact's surname, so suggestions are not only for names that start
        // with the typed text.
        name.setText("Ra");
        // Suggestions are filtered off the main thread, so this waits for the adapter to hold a
        // match before showing the dropdown.
        host.runUntil(() -> name.getAdapter().getCount() > 0);
        name.showDropDown();
        host.run();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);

        assertEquals("Gus Ray", name.getText().toString());
        assertEquals("gus.card@example.com", ((EditText) add.findViewById(R.id.edit_email)).getText().toString());
        // The phone is filled in formatted, 4155550160 becoming "(415) 555-0160".
        assertEquals("(415) 555-0160", ((EditText) add.findViewById(R.id.edit_phone)).getText().toString());
    }

    @Test
    public void aPersonWithAnAccountIsAskedToJoinTheFamily() throws Exception {
        // Zed gets an account on the server first, so adding him leads to the join-family screen,
        // not to the phone chooser.
        AppServer.call("/api/mobile/v2/signup", Map.of("login", "zed.join@example.com", "password", "x", "confirm_password", "x", "name", "Zed Roe"));
        MainActivity main = openMap("ann.join@example.com");
        Activity join = add(main, "Zed Roe", "zed.join@example.com", "");
        assertTrue(join instanceof PartOfFamilyActivity);
        assertTrue(Host.visibleTexts(join.getWindow().getDecorView()).toString().contains("Zed is in Zed Roe's family."));

        join.findViewById(R.id.btn_send).performClick();
        assertTrue(next(join) instanceof InviteSentActivity);
        assertNotNull(AppServer.inviteToken("zed.join@example.com"));
    }

    @Test
    public void aMemberWithAnotherPhoneIsAskedToAcceptTracking() throws Exception {
        MainActivity main = openMap("ann.other@example.com");
        Activity congratulations = choose(add(main, "Eve Lee", "eve.other@example.com", "4155550160"), R.id.rb_other);
        assertTrue(congratulations instanceof OtherPhoneCongratulationsActivity);
        assertTrue(Host.visibleTexts(congratulations.getWindow().getDecorView()).contains("Eve was added to your family."));
        congratulations.findViewById(R.id.btn_setup_tracking).performClick();
        Activity track = host.follow(congratulations);
        track.findViewById(R.id.continue_btn).performClick();

        Activity requested = next(track);
        assertTrue(requested instanceof OtherPhoneRequestedActivity);
        String eve = requested.getIntent().getStringExtra("com.miritec.ui.USER_ID");
        // Until the phone accepts the text message, it cannot be located.
        requested.findViewById(R.id.btn_try_locate).performClick();
        Activity unaccepted = next(requested);
        assertTrue(unaccepted instanceof OtherPhoneUnacceptedActivity);
        EditText phone = unaccepted.findViewById(R.id.edit_phone);
        // Non-digits are stripped because the field shows the number formatted.
        assertEquals("4155550160", phone.getText().toString().replaceAll("\\D", ""));
        phone.setText("4155550161");
        unaccepted.findViewById(R.id.resend_invite).performClick();
        // Waits for the resend to finish, then syncs so the member read next comes from the
        // server.
        host.runUntil(unaccepted::isFinishing);
        host.binder.syncAndWait();
        // The member's instant phone now ends in the corrected digits 0161.
        assertTrue(host.binder.getFamilyMember(eve).getInstantPhone().endsWith("0161"));
    }

    @Test
    public void aMemberWithNoPhoneIsOfferedAGpsDevice() throws Exception {
        MainActivity main = openMap("ann.nophone@example.com");
        Activity note = choose(add(main, "Fay Lee", "fay.nophone@example.com", ""), R.id.rb_nophone);
        assertTrue(note instanceof AddMemberNoteActivity);
        note.findViewById(R.id.learn_more_btn).performClick();
        assertEquals(GpsBuyActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMemberWhoIsNotTrackedCanBeSentAnInvite() throws Exception {
        MainActivity main = openMap("ann.track@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "bob.track@example.com", "");
        host.binder.syncAndWait();
        // Bob's tile is tagged with his user id and only appears after the sync reaches the map.
        host.runUntil(() -> main.findViewById(R.id.family_members_photos).findViewWithTag(bob) != null);

        main.findViewById(R.id.family_members_photos).findViewWithTag(bob).performClick();
        Activity notTracked = host.follow(main);
        assertTrue(notTracked instanceof FamilyMemberNotTrackedAlert);
        assertTrue(Host.visibleTexts(notTracked.getWindow().getDecorView()).contains("Bob is not being tracked yet."));
        notTracked.findViewById(R.id.setup_tracker).performClick();
        Activity invite = host.follow(notTracked);
        assertTrue(invite instanceof SendInviteAlert);
        ((EditText) invite.findViewById(R.id.email)).setText("bob.track@example.com");
        invite.findViewById(R.id.send_invite).performClick();
        host.runUntil(invite::isFinishing);
        // The invite sent from the alert is confirmed by a toast and by a token the server holds
        // for Bob's email.
        assertEquals("Your email was sent successfully", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppServer.inviteToken("bob.track@example.com"));
    }
}
