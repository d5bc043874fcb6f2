package com.miritec.android.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.InviteSentActivity;
import com.miritec.android.ui.family.ResendInviteActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootingStaleLocationActivityTest {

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
        assertTrue(Host.visibleTexts(guide.getWindow().getDecorView()).contains("Bob's phone has stopped sending its location"));

        guide.findViewById(R.id.check_the_basics_layout).performClick();
        Activity page = host.follow(guide);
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

        assertNull(AppServer.inviteToken("bob.resend@example.com"));
        ((EditText) resend.findViewById(R.id.edit_email)).setText("bob.resend@example.com");
        resend.findViewById(R.id.smartphone_btn).performClick();
        resend.findViewById(R.id.btn_send).performClick();
        host.runUntil(() -> shadowOf(resend).peekNextStartedActivity() != null);

        assertEquals(InviteSentActivity.class.getName(),
                shadowOf(resend).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(AppServer.inviteToken("bob.resend@example.com"));
    }
}
