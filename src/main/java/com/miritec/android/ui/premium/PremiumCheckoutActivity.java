/*
 * Collects card details for a premium purchase, places the order through the service on a
 * background task, and then shows a confirmation dialog. The form is wired in onResume, and the
 * card expiry comes from a month/year dialog opened from the expire field; it is kept in
 * CheckoutHelper rather than read back from the field. Prices fill in once the service connects.
 * The result sent back starts as 106 and becomes RESULT_OK once the confirmation dialog is built,
 * while any result other than 106 from a started activity is passed up and closes this screen.
 */
package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.miritec.android.safetymap.R;
import com.miritec.android.data.premium.PremiumPricingInfo;
import com.miritec.android.utils.Log;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.instantupdate.MonthYearDialog;

import java.math.RoundingMode;

public class PremiumCheckoutActivity extends BaseActivity {


    protected final String tag = "PremiumCheckoutActivity";
    /**
     * Dialog id 1 is the purchase confirmation, and id 10 is the expiry picker.
     */
    final int confirmDialogId = 1;
    CheckoutHelper checkoutHelper;
    /**
     * Decides whether the go-to-premium button opens PremiumActivity before closing; it is true
     * unless the caller's extra says otherwise.
     */
    protected boolean showPremiumOnUpgrade;

    String promoCode  = "";
    String notes = "";
    /**
     * These stay null until the first onResume runs setUpPaymentForm, and CheckoutHelper reads the
     * name, number and zip fields when an order is submitted.
     */
    EditText expireField = null;
    EditText ccNameField = null;
    EditText cardNumberField = null;
    EditText zipField = null;
    EditText cscField = null;
    ToggleButton premiumToggle = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b, R.layout.premium_checkout_screen);

        TextView titleLabel = (TextView)findViewById(R.id.top_bar_title);
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(R.string.premium_checkout_title);

        // hide the communicator logo and bar
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.comm_bar).setVisibility(View.GONE);

        // hide the up button
        findViewById(R.id.up_button).setVisibility(View.GONE);

        //hide the check mark
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

        // The helper is built once per activity, so an expiry chosen earlier survives the form
        // being rewired on each resume.
        this.checkoutHelper = new CheckoutHelper(this);

        // A caller whose user leaves before buying gets 106 back; NoUpdatesLeftActivity finishes
        // on any result, 106 included.
        setResult(106);

        showPremiumOnUpgrade = getIntent().getBooleanExtra("com.miritec.ui.SHOW_PREMIUM_UPON_UPGRADE", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which re-attaches the listeners, turns the premium toggle back on
        // and rebuilds the disclaimer link.
        this.setUpPaymentForm();
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.miritec.android.utils.Metrics.event("premium-new-checkout");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A started activity that returns 106 leaves this screen open, while any other code, such
        // as RESULT_CANCELED, is handed to the caller and this screen finishes.
        if (resultCode != 106) {
            setResult(resultCode);
            this.finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null, so no dialog is shown for them.
        Dialog dialog = null;
        switch (id) {
            // showDialog creates a dialog only once per id for each activity, so this picker and
            // its callback are built on the first request and reused after that.
            case 10:
                InstantUpdateCallback callback = new InstantUpdateCallback(this);
                dialog = new MonthYearDialog(this, callback);
                break;
            case confirmDialogId:
                // The only call to showDialog with confirmDialogId follows a successful order, so
                // the caller gets RESULT_OK only once an order went through.
                this.setResult(Activity.RESULT_OK);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.premium_checkout_confirmation_title);
                builder.setMessage(R.string.premium_checkout_confirmation_copy);
                // Cancelling the confirmation also finishes the screen, with RESULT_OK already
                // set.
                builder.setOnCancelListener(new DialogCancelListener(this));
                builder.setPositiveButton(R.string.premium_checkout_go_to_premium,
                        new GoToPremiumClickListener(this));
                dialog = builder.create();
            break;
        }
        return dialog;
    }

    private void setUpPaymentForm() {
        View b = findViewById(R.id.submit_order_btn);
        b.setOnClickListener(new SubmitOrderClickListener(this));

        premiumToggle = (ToggleButton)findViewById(R.id.premium_togglebutton);
        // The toggle is checked before the new listener is attached; on later resumes the earlier
        // listener is still on the toggle, so if it was off, this change turns the submit button
        // back on.
        premiumToggle.setChecked(true);
        premiumToggle.setOnCheckedChangeListener(new PremiumToggleListener(this));

        expireField = (EditText)findViewById(R.id.expire);
        // Opening the picker on focus covers keyboard and first-touch entry, since focus alone
        // does not fire again while the field already has it.
        expireField.setOnFocusChangeListener(new ExpireFocusListener(this));

        ccNameField = (EditText)findViewById(R.id.cc_name);

        cardNumberField = (EditText)findViewById(R.id.card_number);

        zipField = (EditText)findViewById(R.id.zip);

        // R.id.expire is the same view as expireField, so this click listener also sits on the
        // field and reopens the picker when it is tapped while already focused.
        View expireLayout = (View)findViewById(R.id.expire);
        expireLayout.setOnClickListener(new ExpireClickListener(this));

        cscField = (EditText)findViewById(R.id.csc);

        // Setup the disclaimer
        TextView disclaimer = (TextView)findViewById(R.id.disclaimerTextView);
        String disclaimerText = getResources().getString(R.string.premium_checkout_disclaimer);

        Spannable spanText = Spannable.Factory.getInstance().newSpannable(disclaimerText);
        String linkText = getResources().getString(R.string.terms_of_service);
        // The terms text must occur inside the disclaimer; otherwise indexOf gives -1 and setSpan
        // rejects the range with an IndexOutOfBoundsException.
        int linkTextIndex =disclaimerText.indexOf(linkText);

        // The span covers exactly the terms text; for example, a match at index 20 with length 16
        // covers characters 20 to 35, since the end index 36 is exclusive.
        spanText.setSpan(new TermsClickableSpan(this),
                linkTextIndex,
                linkTextIndex + linkText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        disclaimer.setText(spanText);
        // LinkMovementMethod is what lets a tap on the text reach the ClickableSpan.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onServiceConnected() {
        try {
            PremiumPricingInfo pricingInfo = new PremiumPricingInfo();
            // Both prices are read through getPremium; a RemoteException on either leaves both
            // labels unchanged.
            pricingInfo.setMonthlyPrice(this.getPremium().monthlyPrice);
            pricingInfo.setYearlyPrice(this.getPremium().yearlyPrice);

            TextView monthlyUpgradePriceView = (TextView) findViewById(R.id.monthlyOptionTextView);
            TextView yearlyUpgradePriceView = (TextView) findViewById(R.id.yearlyOptionTextView);

            // RoundingMode.UP rounds away from zero, so a monthly price of 3.251 shows as
            // "$3.26/Month" while 3.25 stays "$3.25/Month".
            monthlyUpgradePriceView.setText("$" + pricingInfo.getMonthlyPrice()
                    .setScale(2, RoundingMode.UP).toString() + "/Month");
            // The yearly price is rounded up to whole units, so 39.01 shows as "$40/Yr", followed
            // by the savings percent that PremiumPricingInfo supplies.
            yearlyUpgradePriceView.setText("$" + pricingInfo.getYearlyPrice()
                    .setScale(0, RoundingMode.UP).toString() + "/Yr (Save " +
                    pricingInfo.getYearlySavingsPercent() + "%)");

        } catch (RemoteException e) {
            // A failure leaves both price labels with their layout text.
            Log.d(this.tag, "There was an issue with getting the premium price info");
        }
    }

    /**
     * Places the order as this version's instant-update purchase with the card on the form; the
     * server's answer decides, and a refusal is shown and leaves the form open.
     */
    static class CheckoutHelper {
        private final PremiumCheckoutActivity activity;
        /**
         * Both values start empty and only InstantUpdateCallback sets them, so an order submitted
         * before the picker is used sends empty strings for the expiry.
         */
        String expireMonth = "";
        String expireYear = "";

        CheckoutHelper(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        void submitOrder() {
            // The text fields are read here on the main thread before the task starts, because the
            // background step must not touch views.
            final String ccName = activity.ccNameField.getText().toString();
            final String cardNumber = activity.cardNumberField.getText().toString();
            final String zip = activity.zipField.getText().toString();
            // The progress dialog has no title and stays up until onPostExecute dismisses it,
            // whatever the outcome.
            final ProgressDialog progress = ProgressDialog.show(activity, null, "Purchasing...");
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        // The expiry is read from the helper fields at the moment the background
                        // step runs.
                        activity.getService().instantUpdateUpgrade(ccName, cardNumber, expireMonth, expireYear, zip);
                        return null;
                    } catch (Exception e) {
                        Log.e(activity.tag, "Could not place the order", e);
                        // Any exception, including one from getService, is returned rather than
                        // thrown, so the main thread can report it in onPostExecute.
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(Exception error) {
                    progress.dismiss();
                    if (error == null) {
                        // On success the confirmation dialog is shown, and building it sets
                        // RESULT_OK.
                        activity.showDialog(activity.confirmDialogId);
                    } else {
                        // On failure the exception message is shown and the form keeps its input
                        // for another try.
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }
    }

    /** The expiry picked in the dialog goes to the order and the expire field. */
    static class InstantUpdateCallback implements MonthYearDialog.MonthYearListener {
        private final PremiumCheckoutActivity activity;

        InstantUpdateCallback(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onMonthYearChanged(String month, String year) {
            // The picker's month and year are stored as given and shown in the field as month, a
            // slash, then year.
            activity.checkoutHelper.expireMonth = month;
            activity.checkoutHelper.expireYear = year;
            activity.expireField.setText(month + "/" + year);
        }
    }

    static class DialogCancelListener implements DialogInterface.OnCancelListener {
        private final PremiumCheckoutActivity activity;

        DialogCancelListener(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onCancel(DialogInterface dialog) {
            // Backing out of the confirmation ends checkout with the RESULT_OK that was set when
            // the dialog was built.
            activity.finish();
        }
    }

    static class GoToPremiumClickListener implements DialogInterface.OnClickListener {
        private final PremiumCheckoutActivity activity;

        GoToPremiumClickListener(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            if (activity.showPremiumOnUpgrade) {
                activity.startActivity(new Intent(activity, PremiumActivity.class));
            }
            // The screen finishes whether or not PremiumActivity was started.
            activity.finish();
        }
    }

    static class SubmitOrderClickListener implements View.OnClickListener {
        private final PremiumCheckoutActivity activity;

        SubmitOrderClickListener(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.checkoutHelper.submitOrder();
        }
    }

    /** The order can be placed only with premium switched on. */
    static class PremiumToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final PremiumCheckoutActivity activity;

        PremiumToggleListener(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Turning premium off disables submit until it is turned on again; setUpPaymentForm
            // starts the toggle checked.
            activity.findViewById(R.id.submit_order_btn).setEnabled(isChecked);
        }
    }

    static class ExpireFocusListener implements View.OnFocusChangeListener {
        private final PremiumCheckoutActivity activity;

        ExpireFocusListener(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Only gaining focus opens the picker; losing focus does nothing.
                activity.showDialog(10);
            }
        }
    }

    static class ExpireClickListener implements View.OnClickListener {
        private final PremiumCheckoutActivity activity;

        ExpireClickListener(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Id 10 is the month/year picker built in onCreateDialog.
            activity.showDialog(10);
        }
    }

    /** Opens the terms of service page. */
    static class TermsClickableSpan extends ClickableSpan {
        private final PremiumCheckoutActivity activity;

        TermsClickableSpan(PremiumCheckoutActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View widget) {
            // The terms page opens in whichever app handles view intents for this address.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tos.example/app-tos/")));
        }
    }
}
