package com.miritec.android.ui.advisor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.StringRes;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.instantupdate.InstantUpdateDialog;

/**
 * Order screen for buying the advisor subscription; it reports 106 unless the order flow returns
 * another code.
 */
public class AdvisorBuyActivity extends BaseActivity2 {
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
        // Top bar items must be hidden after the base class inflates the layout, which contains
        // them.
        super.onCreate(savedInstanceState, LayoutRes.advisor_buy_screen);

        // setup top bar
        TextView tb = (TextView)findViewById(IdRes.top_bar_title);
        tb.setVisibility(View.VISIBLE);
        tb.setText(StringRes.advisor_screen_title);
        findViewById(IdRes.logo).setVisibility(View.GONE);
        findViewById(IdRes.comm_bar).setVisibility(View.GONE);
        findViewById(IdRes.up_button).setVisibility(View.GONE);
        findViewById(IdRes.top_bar_checkable_layout).setVisibility(View.GONE);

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

        // Any non-106 result from a child ends this screen and is forwarded unchanged to the
        // caller.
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
                // Only dialog id 10 is handled; other ids return null.
                dialog = new InstantUpdateDialog(this, new OrderDialogListener(this));
                break;
        }
        return dialog;
    }

    private void setupViews() {
        // bind the button
        View button = findViewById(IdRes.submit_order_btn);
        button.setOnClickListener(new SubmitOrderClickListener(this));

        // set up our html formatted instructions
        TextView instructions = (TextView)findViewById(IdRes.txt_instructions);
        instructions.setText(Html.fromHtml("This service is free for 30 days, after which you will be billed <b>$9.99 per month</b> (price includes your whole family). If you cancel within the trial period you will not be charged."));
    }
}
