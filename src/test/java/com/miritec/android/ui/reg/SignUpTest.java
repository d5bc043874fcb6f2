/*
 * Robolectric tests of creating an account: the new-user path from the intro screen, picking and
 * cropping a profile photo, a contact card that fills in the name and phone, suggested family from
 * contacts, and an invited person joining. type, clickThrough and newUser are helpers that
 * LoginTest also uses. Gallery images are PNG bytes served by the shadow content resolver for a
 * made-up content URI. Results between screens are passed in by hand with receiveResult.
 */
package com.miritec.android.ui.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.HostContacts;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.ui.signin.IntroActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Casts to EditText, so an id of any other view type throws ClassCastException.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and runs until the screen has started another. */
    static Activity clickThrough(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        // peekNextStartedActivity leaves the started intent queued, so follow can still take that
        // screen afterwards.
        host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return host.follow(activity);
    }

    /** Intro, New user, the email, Continue: returns the screen that follows. */
    static Activity newUser(Host host, String email) {
        Activity intro = host.launch(new Intent(host.app, IntroActivity.class));
        intro.findViewById(R.id.new_user_btn).performClick();
        Activity login = host.follow(intro);
        type(login, R.id.edit_id, email);
        // The returned screen depends on the email: the account form for an unknown address,
        // InviteFoundActivity for an invited one.
        return clickThrough(host, login, R.id.btn_connect);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aPhotoCroppedOnADenseScreenFitsInTheResult() throws Exception {
        Host host = new Host();
        Uri picked = Uri.parse("content://media/internal/images/media/2");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x200 ARGB bitmap, compressed to PNG, is the picked image.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        Activity crop = host.launch(new Intent(host.app, ZoomCropActivity.class).setData(picked));
        // The crop screen loads the image after launch, so the test waits for the view to have a
        // drawable before saving.
        host.runUntil(() -> ((ImageView) crop.findViewById(R.id.img)).getDrawable() != null);
        crop.findViewById(R.id.bt_save).performClick();
        // Android hands a result to its screen in one transaction of at most 1 MB.
        Parcel result = Parcel.obtain();
        // Writing the result intent into a Parcel gives its marshalled size. On an xxhdpi screen,
        // with its larger pixel scale, the cropped bitmap must still stay under the limit; the
        // assertion message shows the size.
        shadowOf(crop).getResultIntent().writeToParcel(result, 0);
        assertTrue(String.valueOf(result.dataSize()), result.dataSize() < 1024 * 1024);
        assertNotNull(shadowOf(crop).getResultIntent().getParcelableExtra(ZoomCropActivity.EXT_IMG));
    }

    @Test
    public void aNewUserSignsUpWithAPhotoAndAddsSuggestedFamily() throws Exception {
        Host host = new Host();
        // One contact, whose email differs from the signup address, later shows up as a
        // suggestion.
        HostContacts.install().add("Mom", "mom.signup@example.com", "5550142");
        Activity create = newUser(host, "dana.signup@example.com");
        assertEquals(CreateAccountActivity.class, create.getClass());
        // The email typed on the login form arrives prefilled.
        assertEquals("dana.signup@example.com", ((EditText) create.findViewById(R.id.edit_email)).getText().toString());
        type(create, R.id.edit_password, "secret");
        type(create, R.id.edit_first_name, "Dana");
        type(create, R.id.edit_last_name, "Lee");
        type(create, R.id.edit_phone, "5550100");

        // The photo: picked from the gallery, then cropped.
        create.findViewById(R.id.img_avatar).performClick();
        // The avatar click starts a chooser. Returning RESULT_OK with the picked URI as data makes
        // the form start the crop screen.
        Intent chooser = shadowOf(create).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/internal/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop intent is peeked before follow takes it, because receiveResult needs that same
        // intent to match the form's request.
        Intent cropIntent = shadowOf(create).peekNextStartedActivity();
        Activity crop = host.follow(create);
        assertEquals(ZoomCropActivity.class, crop.getClass());
        host.runUntil(() -> ((ImageView) crop.findViewById(R.id.img)).getDrawable() != null);
        crop.findViewById(R.id.bt_save).performClick();
        // The crop screen's result code and intent are passed back to the form by hand. Afterwards
        // the avatar must show a RoundRectDrawable.
        shadowOf(create).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(((ImageView) create.findViewById(R.id.img_avatar)).getDrawable() instanceof RoundRectDrawable);

        Activity suggest = clickThrough(host, create, R.id.btn_continue);
        assertEquals(SuggestFamilyActivity.class, suggest.getClass());
        ListView list = suggest.findViewById(R.id.list_suggestions);
        assertEquals("Mom", list.getItemAtPosition(0));
        // Clicking item 0 selects the one contact as a family member to add.
        shadowOf(list).performItemClick(0);

        Activity added = clickThrough(host, suggest, R.id.btn_continue);
        // The added-members screen lists each name followed by a newline.
        assertEquals("Mom\n", ((TextView) added.findViewById(R.id.txt_members)).getText().toString());
        Activity main = clickThrough(host, added, R.id.btn_done);
        assertEquals(MainActivity.class, main.getClass());

        // Syncing before reading makes the checks see the saved account. The phone must be stored
        // as 555-0100 and a photo link must be set. The family must list the new user first and
        // the added contact second.
        host.binder.syncAndWait();
        FamilyMember me = host.binder.getActiveFamilyMember();
        assertEquals("Dana Lee", me.getFullName());
        assertEquals("555-0100", me.phoneNumber);
        assertNotNull(me.photoLink);
        List<String> family = new ArrayList<String>();
        for (String uid : host.binder.getFamilyUserIDs()) {
            family.add(host.binder.getFamilyMember(uid).getFirstName());
        }
        assertEquals(List.of("Dana", "Mom"), family);
    }

    @Test
    public void theAvatarOpensTheGalleryAndOpensItAgainAfterTheChooserIsCancelled() throws Exception {
        Host host = new Host();
        HostContacts.install();
        Activity create = newUser(host, "fay.cancel@example.com");
        create.findViewById(R.id.img_avatar).performClick();
        Intent chooser = shadowOf(create).getNextStartedActivity();
        // The chooser wraps a gallery intent whose data is the external images URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // A cancelled result with no data must leave the avatar working, so a second click starts
        // another chooser.
        shadowOf(create).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        create.findViewById(R.id.img_avatar).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(create).getNextStartedActivity().getAction());
    }

    @Test
    public void aNewUserWhoseEmailIsOnAContactCardFindsTheCardsNameAndPhoneFilledIn() throws Exception {
        Host host = new Host();
        HostContacts.install().add("Eve Ray", "eve.card@example.com", "5550177");
        Activity create = newUser(host, "eve.card@example.com");
        List<String> fields = new ArrayList<String>();
        for (int id : new int[] {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_phone}) {
            fields.add(((EditText) create.findViewById(id)).getText().toString());
        }
        // The card's name is split at the space into first and last name, and its phone 5550177 is
        // shown as 555-0177.
        assertEquals(List.of("Eve", "Ray", "555-0177"), fields);
    }

    @Test
    public void anInvitedPersonHasTheInviteResentOrJoinsByCreatingTheAccount() throws Exception {
        Host host = new Host();
        HostContacts.install();
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("name", "Kim Lee");
        host.binder.sendCreate("kim.invite@example.com", "secret", values);
        String lou = host.binder.sendAddMember("Lou Lee", "", "");
        // Unlike LoginTest.family, the second member is sent an invite to its own address before
        // logout.
        host.binder.sendInvite(lou, "lou.invite@example.com", "");
        host.binder.logout();
        Activity login = LoginTest.loginScreen(host);
        type(login, R.id.edit_id, "lou.invite@example.com");

        // Connect with the invited address opens InviteFoundActivity, whose title names the family
        // by its last name.
        Activity found = clickThrough(host, login, R.id.btn_connect);
        assertEquals(InviteFoundActivity.class, found.getClass());
        assertEquals("Would you like to join the Lee family?", ((TextView) found.findViewById(R.id.txt_title2)).getText().toString());
        // Continue there leads to InviteSentActivity, which shows the address the invite goes to.
        Activity sent = clickThrough(host, found, R.id.btn_continue);
        assertEquals(InviteSentActivity.class, sent.getClass());
        assertEquals("lou.invite@example.com", ((TextView) sent.findViewById(R.id.txt_email)).getText().toString());

        // The login screen stays open under the invite screens, so Connect is clicked on it again
        // to get a new InviteFoundActivity.
        found = clickThrough(host, login, R.id.btn_connect);
        // The create link opens the account form prefilled with the invited member's first name.
        // Finishing it signs in as that same member, and the family still has only two members.
        found.findViewById(R.id.txt_link_create).performClick();
        Activity create = host.follow(found);
        assertEquals("Lou", ((EditText) create.findViewById(R.id.edit_first_name)).getText().toString());
        type(create, R.id.edit_password, "secret");
        Activity main = clickThrough(host, create, R.id.btn_continue);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(lou, host.binder.getActiveFamilyMemberID());
        assertEquals(2, host.binder.getFamilyUserIDs().size());
    }
}
