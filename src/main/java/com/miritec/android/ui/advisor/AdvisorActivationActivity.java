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
 * Screen offering two ways to activate the advisor service; it reports 106 to its caller unless a
 * child activity returns something else.
 */
public class AdvisorActivationActivity extends BaseActivity2 {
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
        // The base class inflates the layout, so setupViews must run after this call or
        // findViewById returns null.
        super.onCreate(savedInstanceState, LayoutRes.advisor_activation);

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
        
        // 106 is the "nothing happened" result; any other code from a child is passed straight up
        // and this screen closes.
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
            // Dialog id 10 is the only one built here; any other id yields null, so showDialog
            // with another id shows nothing.
            dialog = new InstantUpdateDialog(this, new ActivationDialogListener(this));
            break;
        }
        
        return dialog;
    }
    
    private void setupViews() {
        // top bar
        TextView tb = (TextView)findViewById(IdRes.top_bar_title);
        tb.setVisibility(View.VISIBLE);
        tb.setText(StringRes.advisor_screen_title);
        findViewById(IdRes.logo).setVisibility(View.GONE);
        findViewById(IdRes.comm_bar).setVisibility(View.GONE);
        findViewById(IdRes.up_button).setVisibility(View.GONE);
        findViewById(IdRes.top_bar_checkable_layout).setVisibility(View.GONE);

        // instructions with embedded html formatting
        TextView instructions = (TextView)findViewById(IdRes.txt_prompt);
        instructions.setText(Html.fromHtml("There are <b>2 ways</b> to activate this service"));
        
        // Both buttons share this activity as context; the listeners start the child activities
        // whose results reach onActivityResult.
        findViewById(IdRes.connectToAdvisorButton).setOnClickListener(new ConnectAdvisorClickListener(this));
        findViewById(IdRes.signupFromAppButton).setOnClickListener(new SignupFromAppClickListener(this));
    }
}
