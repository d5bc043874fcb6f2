/*
 * Tests the GPS purchase flow, driving each screen by hand through Robolectric. The flow runs from
 * the buy screen to the card checkout and then to the success screen. Each screen's result is
 * handed back by hand in reverse order, because Robolectric does not deliver activity results on
 * its own. The tests cover a payment that is declined until the fake server marks the family as
 * paid, a purchase that is still running while the activity is recreated by a rotation, the Full
 * Details link, the state spinner, and the two ways of entering the card expiry.
 */
package com.miritec.android.ui.gpscheckout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.alerts.DatePickerAlert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
public class GpsCheckoutActivityTest {

    /**
     * Finds the view with this id, casts it to TextView and returns its text as a String; a
     * missing id fails with a NullPointerException and any other view type with a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs Ann up with this email, adds Bob and opens the screen for him, as the add-member note does. */
    private static Activity open(Host host, String email, Class<? extends Activity> screen) throws Exception {
        // Signs up first so that the member added next belongs to this account's family.
        host.signUp(email);
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        // The sync is awaited before launching, so the screen opens only after the new member has
        // been synced.
        host.binder.syncAndWait();
        // The member id returned by sendAddMember travels under the USER_ID extra, which every
        // screen in this flow reads.
        return host.launch(new Intent(host.app, screen).putExtra("com.miritec.ui.USER_ID", bob));
    }

    @Test
    public void theOrderIsDeclinedUntilTheFamilyHasPaid() throws Exception {
        Host host = new Host();
        Activity buy = open(host, "ann.gps@example.com", GpsBuyActivity.class);
        buy.findViewById(R.id.buy_btn).performClick();
        // peek leaves the started intent queued so that follow can still open it; the intent is
        // kept so that checkout's result can be handed back to buy at the end.
        Intent ordering = shadowOf(buy).peekNextStartedActivity();
        Activity checkout = host.follow(buy);
        ((EditText) checkout.findViewById(R.id.cc_name)).setText("Ann Lee");
        ((EditText) checkout.findViewById(R.id.card_number)).setText("4111111111111111");

        checkout.findViewById(R.id.continue_btn).performClick();
        // The payment answer arrives asynchronously, so the looper is pumped until a toast shows.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast());
        // After a decline, checkout must not start any screen.
        assertNull(shadowOf(checkout).getNextStartedActivity());
        // The buy screen's result code is checked before checkout has returned anything.
        assertEquals(105, shadowOf(buy).getResultCode());

        // The fake server now marks the active member as paid, and the same filled form is
        // submitted again.
        AppServer.setPaid(host.binder.getActiveFamilyMemberID());
        checkout.findViewById(R.id.continue_btn).performClick();
        host.runUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        // This intent is kept so that the success screen's result can be fed back to checkout.
        Intent done = shadowOf(checkout).peekNextStartedActivity();
        Activity success = host.follow(checkout);
        success.findViewById(R.id.continue_btn).performClick();
        // Results pass back by hand, from success to checkout and then from checkout to buy. The
        // order matters, because checkout's result code is read only after it has received
        // success's result.
        shadowOf(checkout).receiveResult(done, shadowOf(success).getResultCode(), null);
        shadowOf(buy).receiveResult(ordering, shadowOf(checkout).getResultCode(), null);
        // The chain ends with buy finishing with RESULT_OK.
        assertTrue(buy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
    }

    @Test
    public void aPurchaseStillRunningWhenThePhoneTurnsEndsOnTheScreenShown() throws Exception {
        Host host = new Host();
        host.signUp("ann.gpsturn@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        host.binder.syncAndWait();
        // Payment is marked as done up front, so this purchase succeeds and only the rotation is
        // under test.
        AppServer.setPaid(host.binder.getActiveFamilyMemberID());
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTask work is collected into held instead of being run, so the purchase stays
        // pending across the rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // A controller is built instead of using host.launch, because configurationChange needs
        // the controller.
        ActivityController<GpsCheckoutActivity> checkout = Robolectric.buildActivity(GpsCheckoutActivity.class,
                new Intent(host.app, GpsCheckoutActivity.class).putExtra("com.miritec.ui.USER_ID", bob)).setup();
        // Lets pending main-looper work finish before the form is filled.
        host.run();
        ((EditText) checkout.get().findViewById(R.id.cc_name)).setText("Ann Lee");
        ((EditText) checkout.get().findViewById(R.id.card_number)).setText("4111111111111111");
        checkout.get().findViewById(R.id.continue_btn).performClick();

        // The current configuration is copied and only its orientation is changed to landscape.
        Configuration turned = new Configuration(host.app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity unless it handles the change itself.
        // checkout.get() afterwards returns whichever instance is now in front.
        checkout.configurationChange(turned);
        // A fixed copy of the held tasks is taken, so the worker thread walks a list that later
        // entries cannot change.
        List<Runnable> purchase = new ArrayList<Runnable>(held);
        // The held tasks run on their own thread, as a background executor would run them.
        // Whatever they post reaches the main looper, which runUntil pumps.
        new Thread(() -> purchase.forEach(Runnable::run)).start();
        host.runUntil(() -> shadowOf(checkout.get()).peekNextStartedActivity() != null);
        // The success screen must be started by the screen shown after the turn, not by the
        // destroyed one.
        assertEquals(GpsCheckoutSuccessActivity.class.getName(), shadowOf(checkout.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullDetailsOpensTheOfferWhoseBuyNowOpensTheCheckout() throws Exception {
        Host host = new Host();
        Activity buy = open(host, "ann.gpsdetails@example.com", GpsBuyActivity.class);
        TextView offer = buy.findViewById(R.id.gps_txt);
        // Takes the first ClickableSpan in the offer text.
        ClickableSpan details = ((Spanned) offer.getText()).getSpans(0, offer.length(), ClickableSpan.class)[0];
        // The span must run from its start to the end of the text and read "Full Details".
        assertEquals("Full Details", offer.getText().subSequence(((Spanned) offer.getText()).getSpanStart(details), offer.length()).toString());
        // onClick is called directly, just as a tap on the span would.
        details.onClick(offer);
        Activity alert = host.follow(buy);
        alert.findViewById(R.id.buy_now_btn).performClick();
        // Buy Now closes the offer alert and starts the checkout.
        assertTrue(alert.isFinishing());
        assertEquals(GpsCheckoutActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenStateIsFilledInAsItsCode() throws Exception {
        Host host = new Host();
        Activity checkout = open(host, "ann.gpsstate@example.com", GpsCheckoutActivity.class);
        ((Spinner) checkout.findViewById(R.id.state_spinner)).setSelection(31);
        // Spinners post their selection callback, so the looper must run before the field is read.
        host.run();
        assertEquals("NY", text(checkout, R.id.state));
    }

    @Test
    public void theExpiryShowsTheMonthCountedFromOneAndTheYear() throws Exception {
        Host host = new Host();
        Activity checkout = open(host, "ann.gpsexpiry@example.com", GpsCheckoutActivity.class);
        // Clicking the expiry field opens the month/year dialog.
        checkout.findViewById(R.id.expire).performClick();
        Dialog monthYear = ShadowDialog.getLatestDialog();
        ((Spinner) monthYear.findViewById(R.id.month_spin)).setSelection(11);
        monthYear.findViewById(R.id.btn_done).performClick();
        assertEquals("12/" + Calendar.getInstance().get(Calendar.YEAR), text(checkout, R.id.expire));

        // Focusing the field, instead of clicking it, starts the DatePickerAlert activity.
        checkout.findViewById(R.id.expire).requestFocus();
        Intent picking = shadowOf(checkout).getNextStartedActivity();
        DatePickerAlert picker = (DatePickerAlert) host.launch(picking);
        ((DatePicker) picker.findViewById(R.id.date)).updateDate(2031, 4, 1);
        picker.findViewById(R.id.ok_btn).performClick();
        // The picker's result and data are handed back to checkout by hand.
        shadowOf(checkout).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("05/2031", text(checkout, R.id.expire));
    }
}
