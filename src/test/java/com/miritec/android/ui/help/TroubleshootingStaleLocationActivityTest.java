/*
 * Tests the guide for a member whose phone has stopped sending its location. It checks that the
 * guide opens its help pages, that the instructions are sent as a fresh invite recorded on the
 * fake server, and that edits on the resend screen survive the photo chooser and crop screens
 * covering it. Each test builds its family on the fake server and syncs before launching, so the
 * member id in the USER_ID extra is known to the app.
 */
package com.miritec.android.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.InviteSentActivity;
import com.miritec.android.ui.family.ResendInviteActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootingStaleLocationActivityTest {

    /**
     * Creates the account with sendCreate, not host.signUp, and adds a member with no email and no
     * phone.
     */
    private static Intent guide(Host host, String email) throws Exception {
        host.binder.sendCreate(email, "secret", Map.of("name", "Ann Lee"));
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        host.binder.syncAndWait();
        return new Intent(host.app, TroubleshootingStaleLocationActivity.class).putExtra("com.miritec.ui.USER_ID", bob);
    }

    @Test
    public void theGuideOpensItsHelpPages() throws Exception {
        Host host = new Host();
        Activity guide = host.launch(guide(host, "ann.guide@example.com"));
        // The heading names the member by first name.
        assertTrue(Host.visibleTexts(guide.getWindow().getDecorView()).contains("Bob's phone has stopped sending its location"));

        guide.findViewById(R.id.check_the_basics_layout).performClick();
        Activity page = host.follow(guide);
        // Tapping the first row opens CheckTheBasicsActivity, which is titled as part of the
        // guide.
        assertEquals(CheckTheBasicsActivity.class, page.getClass());
        assertEquals("Troubleshooting Guide", ((TextView) page.findViewById(R.id.top_bar_title)).getText().toString());
    }

    @Test
    public void theInstructionsGoOutAsANewInvite() throws Exception {
        Host host = new Host();
        Activity guide = host.launch(guide(host, "ann.resend@example.com"));
        guide.findViewById(R.id.sendInstructionsBtn).performClick();
        Activity resend = host.follow(guide);
        assertEquals(ResendInviteActivity.class, resend.getClass());
        assertTrue(Host.visibleTexts(resend.getWindow().getDecorView()).contains("Send Bob the invite again by email or text message."));

        // No invite token exists for this address before sending, so the later assertion proves
        // that this send created one.
        assertNull(AppServer.inviteToken("bob.resend@example.com"));
        ((EditText) resend.findViewById(R.id.edit_email)).setText("bob.resend@example.com");
        resend.findViewById(R.id.smartphone_btn).performClick();
        resend.findViewById(R.id.btn_send).performClick();
        // The send is asynchronous, so the looper is pumped until the next screen is started.
        host.runUntil(() -> shadowOf(resend).peekNextStartedActivity() != null);

        assertEquals(InviteSentActivity.class.getName(),
                shadowOf(resend).getNextStartedActivity().getComponent().getClassName());
        // A token now exists, so the invite reached the server.
        assertNotNull(AppServer.inviteToken("bob.resend@example.com"));
    }

    @Test
    public void editsStayWhenThePhotoPickerReturns() throws Exception {
        Host host = new Host();
        host.binder.sendCreate("ann.edits@example.com", "secret", Map.of("name", "Ann Lee"));
        // This member has an email, which the resend screen must prefill.
        String bob = host.binder.sendAddMember("Bob Lee", "bob.old@example.com", "");
        host.binder.syncAndWait();
        ActivityController<ResendInviteActivity> controller = Robolectric.buildActivity(ResendInviteActivity.class,
                new Intent(host.app, ResendInviteActivity.class).putExtra("com.miritec.ui.USER_ID", bob)).setup();
        host.run();
        ResendInviteActivity resend = controller.get();
        assertEquals("bob.old@example.com", ((EditText) resend.findViewById(R.id.edit_email)).getText().toString());
        ((EditText) resend.findViewById(R.id.edit_email)).setText("bob.new@example.com");
        // Choosing "no smartphone" should show the warning checked at the end.
        resend.findViewById(R.id.no_smartphone_btn).performClick();

        // The photo: picked from the gallery, then cropped, each screen covering this one.
        resend.findViewById(R.id.img_avatar).performClick();
        Intent chooser = shadowOf(resend).getNextStartedActivity();
        // Pause, stop and restart mimic another screen covering this one. The result is delivered
        // before resume, which is the order Android uses.
        controller.pause().stop().restart();
        shadowOf(resend).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        controller.resume();
        Intent crop = shadowOf(resend).getNextStartedActivity();
        controller.pause().stop().restart();
        // The crop screen returns a 70 by 70 bitmap under the img_profile extra.
        shadowOf(resend).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("img_profile", Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888)));
        controller.resume();
        // The typed email and the warning must both survive the two trips away.
        assertEquals("bob.new@example.com", ((EditText) resend.findViewById(R.id.edit_email)).getText().toString());
        assertEquals(View.VISIBLE, resend.findViewById(R.id.no_smartphone_warning).getVisibility());
    }
}
