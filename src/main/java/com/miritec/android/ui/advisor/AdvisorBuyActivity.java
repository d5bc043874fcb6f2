/*
 * Shows the advisor order form with a trial and pricing notice and a submit button. Startup builds
 * the order helper and sets 106 as the default result, so leaving by back reports 106 to the
 * opener. Each resume rebinds the submit button, whose click goes to the helper, and the helper
 * only shows a toast. Results other than 106 from screens started here are forwarded and close
 * this one, and dialog id 10 fills the expiry field from a month/year picker.
 */
package com.miritec.android.ui.advisor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.instantupdate.MonthYearDialog;

public class AdvisorBuyActivity extends BaseActivity {
    final int orderMode=1;
    String emailAddress = "";
    String phoneNumber = "";
    Spinner planSpinner = null;
    EditText nameField = null;
    EditText emailField = null;
    EditText phoneField = null;
    EditText zipField = null;
    EditText addressField = null;
    EditText cityField = null;
    EditText stateField = null;
    EditText cardNumberField = null;
    EditText expiryField = null;
    EditText cvvField = null;
    EditText promoCodeField = null;
    OrderHelper orderHelper = null;
    
    /** Called on startup. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate is given the layout id, and the top-bar lookups below depend on
        // that layout being set.
        super.onCreate(savedInstanceState, R.layout.advisor_buy_screen);

        // setup top bar
        TextView tb = (TextView)findViewById(R.id.top_bar_title);
        // Top bar: the advisor title is shown, and the logo, comm bar, up button and checkable
        // area are hidden.
        tb.setVisibility(View.VISIBLE);
        tb.setText(R.string.advisor_screen_title);
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

        // helps us in placing orders
        orderHelper = new OrderHelper(this);
        
        // default result
        setResult(106);
    }
    
    @Override 
    protected void onResume() { 
        super.onResume(); 

        // set up views
        setupViews();
    } 
    
    /**
     * Handle activity results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any code other than the 106 default is passed to this screen's opener before closing,
        // while 106 leaves the form open.
        if (resultCode != 106) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Handler for creating dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 10:
                dialog = new MonthYearDialog(this, new OrderDialogListener(this));
                break;
        }
        // The result is null for any id other than 10.
        return dialog;
    }

    /**
     * This runs from onResume rather than onCreate, so the submit listener is replaced on every
     * resume. Its click needs orderHelper, which onCreate builds before any resume.
     */
    private void setupViews() {
        // bind the button
        View button = findViewById(R.id.submit_order_btn);
        button.setOnClickListener(new SubmitOrderClickListener(this));

        // set up our html formatted instructions
        TextView instructions = (TextView)findViewById(R.id.txt_instructions);
        // Html.fromHtml renders the monthly price in bold.
        instructions.setText(Html.fromHtml("This service is free for 30 days, after which you will be billed <b>$9.99 per month</b> (price includes your whole family). If you cancel within the trial period you will not be charged."));
    }

    /**
     * No purchase request of this version sells the advisor, so an order ends as not bought and
     * the result stays 106.
     */
    static class OrderHelper {
        private final AdvisorBuyActivity activity;

        OrderHelper(AdvisorBuyActivity activity) {
            this.activity = activity;
        }

        /**
         * Nothing is sent and no form field is read; the toast is the only effect.
         */
        void submitOrder() {
            Toast.makeText(activity, "The order was not placed: the advisor cannot be bought here.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The picked expiry goes in the expiry field. */
    static class OrderDialogListener implements MonthYearDialog.MonthYearListener {
        private final AdvisorBuyActivity activity;

        OrderDialogListener(AdvisorBuyActivity activity) {
            this.activity = activity;
        }

        public void onMonthYearChanged(String month, String year) {
            // Month and year are joined with a slash as passed, with no padding or checks.
            activity.expiryField.setText(month + "/" + year);
        }
    }

    static class SubmitOrderClickListener implements View.OnClickListener {
        private final AdvisorBuyActivity activity;

        SubmitOrderClickListener(AdvisorBuyActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // orderHelper is read at click time, and onCreate has set it before any resume binds
            // this listener.
            activity.orderHelper.submitOrder();
        }
    }
}
