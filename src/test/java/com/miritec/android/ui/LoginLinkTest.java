package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miritec.android.Host;
import com.miritec.android.ui.signin.ExchangeTokenActivity;
import com.miritec.android.ui.signin.IntroActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LoginLinkTest {

    /** Adds a member to the signed-in family and mails them an invite; returns the member's id. */
    private static String invite(Host host, String name, String email) throws Exception {
        // The member is added with no email, and the invite then carries the address that
        // inviteToken looks up.
        String id = host.binder.sendAddMember(name, "", "");
        host.binder.sendInvite(id, email, "");
        return id;
    }

    private static Intent link(Host host, Class<?> screen, String email) {
        // The link carries the invite's token, and the explicit class routes it to the given
        // screen.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("life360://login/" + AppServer.inviteToken(email)), host.app, screen);
    }

    @Test
    public void aLoginLinkSignsItsMemberInOnStartAndWhileTheMapIsOpen() throws Exception {
        Host host = new Host();
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("name", "Max Lee");
        host.binder.sendCreate("max.link@example.com", "secret", values);
        String ned = invite(host, "Ned Lee", "ned.link@example.com");
        String ola = invite(host, "Ola Lee", "ola.link@example.com");
        // Logging out means the links below have to sign a member in.
        host.binder.logout();

        // A cold start on the signed-out phone: its own logout reaches the service before the link signs in.
        // On a phone the exchange over the network outlasts the rest of the screen's start; the local
        // stand-in answers at once, so here background tasks run in turn on the main looper, after
        // the work queued there.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));
        // setup takes the activity through create, start and resume with the first link as its
        // launch intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link(host, MainActivity.class, "ned.link@example.com")).setup();
        host.runUntil(() -> ned.equals(activeId(host)));
        assertEquals(ned, activeId(host));

        // The second link reaches the running activity, and it must switch the signed-in member to
        // Ola.
        main.newIntent(link(host, MainActivity.class, "ola.link@example.com"));
        host.runUntil(() -> ola.equals(activeId(host)));
        assertEquals(ola, activeId(host));
    }

    @Test
    public void theExchangeScreenSignsInByItsLinkOrShowsTheIntro() throws Exception {
        Host host = new Host();
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("name", "Pia Lee");
        host.binder.sendCreate("pia.link@example.com", "secret", values);
        String quinn = invite(host, "Quinn Lee", "quinn.link@example.com");
        host.binder.logout();
        Uri link = link(host, ExchangeTokenActivity.class, "quinn.link@example.com").getData();

        Activity exchange = host.launch(new Intent(Intent.ACTION_VIEW, link, host.app, ExchangeTokenActivity.class));
        // The exchange screen finishes once the sign-in is done, and it hands over to
        // MainActivity.
        host.runUntil(exchange::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(exchange).getNextStartedActivity().getComponent().getClassName());
        assertEquals(quinn, activeId(host));

        // The link's code was used up.
        Activity again = host.launch(new Intent(Intent.ACTION_VIEW, link, host.app, ExchangeTokenActivity.class));
        host.runUntil(again::isFinishing);
        assertEquals(IntroActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The checked exception is wrapped so the method can be used inside the runUntil lambdas.
     */
    private static String activeId(Host host) {
        try {
            return host.binder.getActiveFamilyMemberID();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
