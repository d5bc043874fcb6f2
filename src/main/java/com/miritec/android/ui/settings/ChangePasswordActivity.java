package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

/**
 * Handles changing a Life360 password.
 */
public class ChangePasswordActivity extends BaseActivity implements ServiceConnection {
	EditText currentPassword;
	EditText newPassword;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, LayoutRes.preference_change_password);
        
		setupViews();

		Metrics.event("settings-change-pw");
    }
    
    @Override
	public void setupListeners() {
		TextView v = (TextView)findViewById(IdRes.txt_forgotpasswd);
		v.setOnClickListener(new ForgotPasswordClickListener(this));
		
		Button okButton = (Button)findViewById(IdRes.btn_ok);
		okButton.setOnClickListener(new OkClickListener(this));
        
	}
    
    /**
     * Method to find handles to the views on the form.
     */
    private void setupViews() {
		currentPassword = (EditText)findViewById(IdRes.edit_current_password);
		newPassword = (EditText)findViewById(IdRes.edit_new_password);
		
		CheckBox check = (CheckBox)findViewById(IdRes.chk_show_password);
		check.setChecked(false);
		check.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
		
		TextView forgotLink = (TextView)findViewById(IdRes.txt_forgotpasswd);
		// Underlines the existing link text by wrapping it in HTML before setting it back.
		forgotLink.setText(Html.fromHtml("<u>" + forgotLink.getText() + "</u>"));
		
		Button cancelButton = (Button)findViewById(IdRes.btn_cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
	}
}
