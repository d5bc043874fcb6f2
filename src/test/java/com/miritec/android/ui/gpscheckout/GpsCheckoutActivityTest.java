package com.miritec.android.ui.gpscheckout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.alerts.DatePickerAlert;
import com.miritec.android.ui.alerts.GpsDetailsAlert;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class GpsCheckoutActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theOrderIsDeclinedUntilTheFamilyHasPaid() throws Exception {
        Host host = new Host();
        String ann = host.signUp("ann.gps@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "", "");
        host.binder.syncAndWait();

        GpsBuyActivity buy = (GpsBuyActivity) host.launch(new Intent(host.app, GpsBuyActivity.class).putExtra("com.miritec.ui.USER_ID", bob));
        assertEquals(105, shadowOf(buy).getResultCode());
        TextView offer = buy.findViewById(R.id.gps_txt);
        ClickableSpan details = ((Spanned) offer.getText()).getSpans(0, offer.length(), ClickableSpan.class)[0];
        assertEquals("Full Details", offer.getText().subSequence(((Spanned) offer.getText()).getSpanStart(details), offer.length()).toString());
        details.onClick(offer);
        GpsDetailsAlert alert = (GpsDetailsAlert) host.follow(buy);
        alert.findViewById(R.id.buy_now_btn).performClick();
        assertTrue(alert.isFinishing());
        GpsCheckoutActivity checkout = (GpsCheckoutActivity) host.follow(alert);

        ((EditText) checkout.findViewById(R.id.cc_name)).setText("Ann Lee");
        ((EditText) checkout.findViewById(R.id.card_number)).setText("4111111111111111");
        ((EditText) checkout.findViewById(R.id.zip)).setText("94103");
        ((EditText) checkout.findViewById(R.id.address1)).setText("1 Main St");
        ((EditText) checkout.findViewById(R.id.city)).setText("Albany");
        ((EditText) checkout.findViewById(R.id.ship_zip)).setText("12207");
        Spinner states = checkout.findViewById(R.id.state_spinner);
        states.setSelection(31);
        host.runUntil(() -> "NY".equals(text(checkout, R.id.state)));

        checkout.findViewById(R.id.expire).performClick();
        Dialog monthYear = ShadowDialog.getLatestDialog();
        ((Spinner) monthYear.findViewById(R.id.month_spin)).setSelection(11);
        monthYear.findViewById(R.id.btn_done).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("12/" + year, text(checkout, R.id.expire));

        checkout.findViewById(R.id.continue_btn).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(checkout).getNextStartedActivity());

        AppServer.setPaid(ann);
        checkout.findViewById(R.id.expire).requestFocus();
        Intent picking = shadowOf(checkout).getNextStartedActivity();
        DatePickerAlert picker = (DatePickerAlert) host.launch(picking);
        ((DatePicker) picker.findViewById(R.id.date)).updateDate(2031, 4, 1);
        picker.findViewById(R.id.ok_btn).performClick();
        shadowOf(checkout).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("05/2031", text(checkout, R.id.expire));

        checkout.findViewById(R.id.continue_btn).performClick();
        host.runUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent done = shadowOf(checkout).getNextStartedActivity();
        GpsCheckoutSuccessActivity success = (GpsCheckoutSuccessActivity) host.launch(done);
        success.findViewById(R.id.continue_btn).performClick();
        shadowOf(checkout).receiveResult(done, shadowOf(success).getResultCode(), null);
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
    }
}
