/*
 * Lets the member change the password by entering the current and the new one. The view handles,
 * the show-password checkbox, the underlined forgot-password link text and the cancel button are
 * set up in onCreate. The OK button and the link's click handler need the service, so they are
 * attached only in onServiceConnected. OK runs a background task that sends both passwords through
 * the service, then closes the screen on success or shows the error in a toast.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.utils.Metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles changing a Life360 password.
 */
public class ChangePasswordActivity extends BaseActivity implements ServiceConnection {
	EditText currentPassword;
	EditText newPassword;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.preference_change_password);
        
		setupViews();

		Metrics.event("settings-change-pw");
    }
    
    @Override
	public void onServiceConnected() {
		// Until the service connects, tapping OK or the link does nothing, since both listeners
		// call getService.
		TextView v = (TextView)findViewById(R.id.txt_forgotpasswd);
		v.setOnClickListener(new ForgotPasswordClickListener(this));
		
		Button okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new OkClickListener(this));
        
	}
    
    /**
     * Method to find handles to the views on the form.
     */
    private void setupViews() {
		currentPassword = (EditText)findViewById(R.id.edit_current_password);
		newPassword = (EditText)findViewById(R.id.edit_new_password);
		
		CheckBox check = (CheckBox)findViewById(R.id.chk_show_password);
		// Starts unchecked; checking it changes only the new password field, never the current
		// one.
		check.setChecked(false);
		check.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
		
		TextView forgotLink = (TextView)findViewById(R.id.txt_forgotpasswd);
		// Wraps the layout's link text in <u> tags and parses it, so the text shows underlined.
		forgotLink.setText(Html.fromHtml("<u>" + forgotLink.getText() + "</u>"));
		
		Button cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
	}

	/** Opens the forgot-password screen with the member's email filled in. */
	static class ForgotPasswordClickListener implements View.OnClickListener {
		private final ChangePasswordActivity activity;

		ForgotPasswordClickListener(ChangePasswordActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent i = new Intent(activity, ForgotPasswordActivity.class);
			try {
				// Any failure getting the email, including a null service or member, is swallowed
				// and the screen opens without it.
				i.putExtra(ForgotPasswordActivity.EXTRA_EMAIL, activity.getService().getActiveFamilyMember().email);
			} catch (Exception e) {}
			activity.startActivity(i);
		}
	}

	/** Sends the current and new password; the screen closes once the change is saved. */
	static class OkClickListener implements View.OnClickListener {
		private final ChangePasswordActivity activity;

		OkClickListener(ChangePasswordActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Both fields are read on the main thread when tapped and passed to the task in order:
			// current, then new.
			new ChangePasswordTask(activity).execute(activity.currentPassword.getText().toString(), activity.newPassword.getText().toString());
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final ChangePasswordActivity activity;

		CancelClickListener(ChangePasswordActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Shows or hides the new password. */
	static class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
		private final ChangePasswordActivity activity;

		PasswordVisibilityListener(ChangePasswordActivity activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Plain TYPE_CLASS_TEXT shows the characters; adding the password variation masks them
			// again.
			activity.newPassword.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	private static class ChangePasswordTask extends AsyncTask<String, Void, Exception> {
		private final ChangePasswordActivity activity;

		ChangePasswordTask(ChangePasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Exception doInBackground(String... passwords) {
			Map<String, String> values = new HashMap<String, String>();
			// The new password fills both the new and the confirm fields, so no separate
			// confirmation is asked for.
			values.put("old_password", passwords[0]);
			values.put("new_password", passwords[1]);
			values.put("confirm_new_password", passwords[1]);
			try {
				// Runs off the main thread; any exception is returned rather than thrown so
				// onPostExecute can report it.
				activity.getService().editFamilyMemberValues(activity.getService().getActiveFamilyMemberID(), values);
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				activity.finish();
				return;
			}
			String errMsg = e.getMessage();
			// An exception with no message falls back to the generic server_fail string; the
			// screen stays open for another try.
			if (TextUtils.isEmpty(errMsg)) {
				errMsg = activity.getString(R.string.server_fail);
			}
			Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
		}
	}
}
