package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miritec.android.R;
import com.miritec.android.data.premium.PremiumPricingInfo;
import com.miritec.android.util.Logger;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.instantupdate.InstantUpdateDialog;

import java.math.RoundingMode;

public class PremiumCheckoutActivity extends BaseActivity2 {


    /**
     * Logging tag for this screen.
     */
    protected final String tag = "PremiumCheckoutActivity";
    /**
     * Dialog id for the purchase confirmation; 10 is the instant update dialog in onCreateDialog.
     */
    final int confirmDialogId = 1;
    CheckoutHelper checkoutHelper;
    protected boolean showPremiumOnUpgrade;

    /**
     * Package-visible fields shared with the form listeners in this package.
     */
    String promoCode  = "";
    String notes = "";
    EditText expireField = null;
    EditText ccNameField = null;
    EditText cardNumberField = null;
    EditText zipField = null;
    EditText cscField = null;
    ToggleButton premiumToggle = null;

    @Override
    protected void onCreate(Bundle b) {
        super.setContentLayout(b, R.layout.premium_checkout_screen);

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

        this.checkoutHelper = new CheckoutHelper(this);

        // Result code 106 is the default until the flow changes it; onActivityResult also treats
        // 106 as "stay on this screen".
        setResult(106);

        // Defaults to true, so callers that omit the extra get the premium screen after upgrading.
        showPremiumOnUpgrade = getIntent().getBooleanExtra("com.miritec.ui.SHOW_PREMIUM_UPON_UPGRADE", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, which re-checks the premium toggle and reattaches all
        // listeners.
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

        // A child returning anything other than 106 passes that code on to our caller and closes
        // checkout; 106 keeps the user here.
        if (resultCode != 106) {
            setResult(resultCode);
            this.finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 10:
                InstantUpdateCallback callback = new InstantUpdateCallback(this);
                dialog = new InstantUpdateDialog(this, callback);
                break;
            case confirmDialogId:
                // Building the confirmation dialog marks the purchase result as RESULT_OK, so even
                // cancelling it reports success to the caller.
                this.setResult(Activity.RESULT_OK);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.premium_checkout_confirmation_title);
                builder.setMessage(R.string.premium_checkout_confirmation_copy);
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
        premiumToggle.setChecked(true);
        premiumToggle.setOnCheckedChangeListener(new PremiumToggleListener(this));

        expireField = (EditText)findViewById(R.id.expire);
        expireField.setOnFocusChangeListener(new ExpireFocusListener(this));

        ccNameField = (EditText)findViewById(R.id.cc_name);

        cardNumberField = (EditText)findViewById(R.id.card_number);

        zipField = (EditText)findViewById(R.id.zip);

        // The same expire view gets both a focus listener and a click listener, so a tap on an
        // already focused field still reacts.
        View expireLayout = (View)findViewById(R.id.expire);
        expireLayout.setOnClickListener(new ExpireClickListener(this));

        cscField = (EditText)findViewById(R.id.csc);

        // Setup the disclaimer
        TextView disclaimer = (TextView)findViewById(R.id.disclaimerTextView);
        String disclaimerText = getResources().getString(R.string.premium_checkout_disclaimer);

        Spannable spanText = Spannable.Factory.getInstance().newSpannable(disclaimerText);
        String linkText = getResources().getString(R.string.terms_of_service);
        // If the disclaimer string lacks the terms text, indexOf returns -1 and setSpan throws, so
        // the two strings must stay in step across translations.
        int linkTextIndex =disclaimerText.indexOf(linkText);

        spanText.setSpan(new TermsClickableSpan(this),
                linkTextIndex,
                linkTextIndex + linkText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        disclaimer.setText(spanText);
        // LinkMovementMethod is needed for the clickable span to receive taps.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void showPricing() {
        try {
            PremiumPricingInfo pricingInfo = new PremiumPricingInfo();
            // Both prices are read from the remote pricing service; a RemoteException on either
            // leaves both labels unchanged.
            pricingInfo.setMonthlyPrice(this.getPricingService().getMonthlyPrice());
            pricingInfo.setYearlyPrice(this.getPricingService().getYearlyPrice());

            TextView monthlyUpgradePriceView = (TextView) findViewById(R.id.monthlyOptionTextView);
            TextView yearlyUpgradePriceView = (TextView) findViewById(R.id.yearlyOptionTextView);

            // Monthly price is rounded up to cents, for example 4.991 becomes "$5.00/Month".
            monthlyUpgradePriceView.setText("$" + pricingInfo.getMonthlyPrice()
                    .setScale(2, RoundingMode.UP).toString() + "/Month");
            // Yearly price is rounded up to whole units, for example 49.99 becomes "$50/Yr (Save
            // N%)", with N from getYearlySavingsPercent.
            yearlyUpgradePriceView.setText("$" + pricingInfo.getYearlyPrice()
                    .setScale(0, RoundingMode.UP).toString() + "/Yr (Save " +
                    pricingInfo.getYearlySavingsPercent() + "%)");

        } catch (RemoteException e) {
            Logger.debug(this.tag, "There was an issue with getting the premium price info");
        }
    }
}
