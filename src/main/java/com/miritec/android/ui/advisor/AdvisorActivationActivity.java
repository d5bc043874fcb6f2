/*
 * Offers two ways to activate the advisor: one button opens the phone's dialer and the other opens
 * the in-app order screen for a result. The screen's own result starts as 106. Any other result
 * returned by the order screen is passed up as this screen's result and the screen closes, while
 * 106 leaves it open. A month/year picker, dialog id 10, writes its choice into the expiry field.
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

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.instantupdate.MonthYearDialog;

public class AdvisorActivationActivity extends BaseActivity {
    final int activationMode=1;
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
    ActivationHelper helper = null;
    Dialog dialog = null;
    
    /** Called on startup. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate is given the layout id here, and setupViews runs after it
        // because it looks up views in that layout.
        super.onCreate(savedInstanceState, R.layout.advisor_activation);

        // setup views
        setupViews();
        
        // default result
        setResult(106);
    }

    @Override 
    protected void onResume() { 
        super.onResume(); 
    }
    
    /** Handler for activity results. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The order screen sets 106 as its own default result, so backing out of it keeps this
        // screen open. Any other code, such as RESULT_CANCELED or RESULT_OK, is forwarded to this
        // screen's opener before closing.
        if(resultCode != 106) {
            setResult(resultCode);
            finish();
        }
    }
    
    /** Handler for creating dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 10:
            dialog = new MonthYearDialog(this, new ActivationDialogListener(this));
            break;
        }
        
        // The result is null for any id other than 10. The listener keeps a reference to this
        // activity, so the picked value lands in its expiry field.
        return dialog;
    }
    
    private void setupViews() {
        // top bar
        TextView tb = (TextView)findViewById(R.id.top_bar_title);
        // The shared top bar shows the advisor title, and the logo, comm bar, up button and
        // checkable area are hidden.
        tb.setVisibility(View.VISIBLE);
        tb.setText(R.string.advisor_screen_title);
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

        // instructions with embedded html formatting
        TextView instructions = (TextView)findViewById(R.id.txt_prompt);
        // Html.fromHtml turns the b tag into bold styling for the words "2 ways".
        instructions.setText(Html.fromHtml("There are <b>2 ways</b> to activate this service"));
        
        findViewById(R.id.connectToAdvisorButton).setOnClickListener(new ConnectAdvisorClickListener(this));
        findViewById(R.id.signupFromAppButton).setOnClickListener(new SignupFromAppClickListener(this));
    }

    static class ActivationHelper { }

    /** The picked expiry goes in the expiry field. */
    static class ActivationDialogListener implements MonthYearDialog.MonthYearListener {
        private final AdvisorActivationActivity activity;

        ActivationDialogListener(AdvisorActivationActivity activity) {
            this.activity = activity;
        }

        public void onMonthYearChanged(String month, String year) {
            // Month and year are joined with a slash exactly as the dialog passes them, with no
            // padding or checks.
            activity.expiryField.setText(month + "/" + year);
        }
    }

    /** Connecting means a call to the advisor, on the phone's dialer. */
    static class ConnectAdvisorClickListener implements View.OnClickListener {
        private final AdvisorActivationActivity activity;

        ConnectAdvisorClickListener(AdvisorActivationActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // ACTION_DIAL with no data opens the dialer without a number and places no call by
            // itself.
            activity.startActivity(new Intent(Intent.ACTION_DIAL));
        }
    }

    /** Signing up in the app is the advisor order. */
    static class SignupFromAppClickListener implements View.OnClickListener {
        private final AdvisorActivationActivity activity;

        SignupFromAppClickListener(AdvisorActivationActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // onActivityResult does not check request code 0; it reacts only to the result code.
            activity.startActivityForResult(new Intent(activity, AdvisorBuyActivity.class), 0);
        }
    }
}
