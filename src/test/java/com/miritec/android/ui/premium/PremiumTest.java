/*
 * Robolectric tests of the premium and support screens, each starting from a fresh account made by
 * signedUp. Each test launches a screen through the Host, drives its views with clicks and typed
 * text, then checks the shown text, toasts, finishing, result codes or started intents. The
 * declined-order test syncs the binder again before reading the paid flag, so that check runs
 * after the order attempt has been handled.
 */
package com.miritec.android.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.PremiumSplashActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Builds a new Host, creates an account for the given email with the password "secret" and a
     * name value, then waits for the binder to sync. Each test passes its own email, so no two
     * tests share an account.
     */
    private static Host signedUp(String email) throws Exception {
        Host host = new Host();
        host.binder.sendCreate(email, "secret", Map.of("name", "Ann Lee"));
        host.binder.syncAndWait();
        return host;
    }

    @Test
    public void theTrialOrderIsDeclinedAndNothingIsBought() throws Exception {
        Host host = signedUp("ann.premium@example.com");
        Activity splash = host.launch(new Intent(host.app, PremiumSplashActivity.class));
        assertEquals("Only $4.99 a month", ((TextView) splash.findViewById(R.id.pricing_cost)).getText().toString());

        // The free-trial button starts the checkout screen, and follow returns that started screen
        // so its price text and form can be read.
        splash.findViewById(R.id.try_free).performClick();
        Activity checkout = host.follow(splash);
        assertEquals("$4.99/Month", ((TextView) checkout.findViewById(R.id.monthlyOptionTextView)).getText().toString());
        ((EditText) checkout.findViewById(R.id.cc_name)).setText("Ann Lee");
        ((EditText) checkout.findViewById(R.id.card_number)).setText("4111111111111111");
        ((EditText) checkout.findViewById(R.id.zip)).setText("94105");
        // The decline arrives as a toast that appears only after more work has run, so the host
        // runs until a toast exists. Without this wait, the assertion below could read no toast at
        // all.
        checkout.findViewById(R.id.submit_order_btn).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast());
        // A declined order leaves checkout open, not finishing, and sets result code 106.
        assertFalse(checkout.isFinishing());
        assertEquals(106, shadowOf(checkout).getResultCode());
        // Syncing once more before reading isInstantUpdatePaid makes the check see the account
        // after the failed order, and it must still be unpaid.
        host.binder.syncAndWait();
        assertFalse(host.binder.isInstantUpdatePaid());
    }

    @Test
    public void noUpdatesLeftShowsThePriceAndItsCloseButtonCloses() throws Exception {
        Host host = signedUp("ann.noupdates@example.com");
        Activity screen = host.launch(new Intent(host.app, NoUpdatesLeftActivity.class));
        assertEquals("Get unlimited updates with Premium for $4.99 a month.",
                ((TextView) screen.findViewById(R.id.copy4)).getText().toString());
        // isShown confirms the close button is visible before it is clicked.
        assertTrue(screen.findViewById(R.id.btn_close).isShown());
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void supportMailIsHandedToAnEmailApp() throws Exception {
        Host host = signedUp("ann.support@example.com");
        // The form gets the account's address through the "email" extra.
        Activity form = host.launch(new Intent(host.app, EmailSupportActivity.class).putExtra("email", "ann.support@example.com"));
        ((EditText) form.findViewById(R.id.subject_line)).setText("Lost phone");
        ((EditText) form.findViewById(R.id.email_body)).setText("Please help");
        assertTrue(form.findViewById(R.id.btn_send).isShown());
        form.findViewById(R.id.btn_send).performClick();

        // The send button starts a wrapper intent, and the actual mail intent sits in its
        // EXTRA_INTENT extra. That inner intent must be ACTION_SEND and carry the typed subject
        // and body.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Lost phone", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please help", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
