/*
 * Preference dialog for changing the user's password, with a show-password toggle for the new
 * field and a link to the forgot-password screen. On a positive close, ChangePasswordTask sends
 * the current and new passwords through the service's member-edit call on a background thread
 * behind a progress dialog. A failure shows a toast and reopens the dialog. setLifeService and
 * setUserId supply the service and member, as SettingsActivity does once bound.
 */
package com.miritec.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.utils.Metrics;

import java.util.HashMap;
import java.util.Map;

public class PasswordPreference extends DialogPreference {

	private static final String LOG_TAG = "PasswordPreference";
	private EditText passwordCurrentEdit;
	private EditText passwordNewEdit;
	private Life360ServiceInterface service;
	private String userId;

	public PasswordPreference(Context context) {
		this (context, null);
	}

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_password);
	}

	public void setLifeService(Life360ServiceInterface service) {
		this.service = service;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		passwordCurrentEdit = (EditText)view.findViewById(R.id.edit_current_password);
		passwordNewEdit = (EditText)view.findViewById(R.id.edit_new_password);
		CheckBox showPass  = (CheckBox)view.findViewById(R.id.chk_show_password);
		// Reset on each bind so the new-password field starts masked; the listener only changes
		// that field's input type, never the current-password field.
		showPass.setChecked(false);
		showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordNewEdit.setInputType(isChecked ?
					InputType.TYPE_CLASS_TEXT :
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordNewEdit.invalidate();
			}
		});
		TextView forgotTxt = (TextView)view.findViewById(R.id.txt_forgotpasswd);
		// Wraps the label's existing text in an underline tag so it reads as a link.
		forgotTxt.setText(Html.fromHtml("<u>" + forgotTxt.getText() + "</u>"));
		forgotTxt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getContext(), ForgotPasswordActivity.class);
				try {
					// The email extra is null when no service is set; if the lookup throws, the
					// extra is left out and the activity still starts.
					i.putExtra("com.miritec.ui.EMAIL", (service == null) ? null : service.getFamilyMember(userId).email);
				} catch (Exception e) {}
				getContext().startActivity(i);
			}

		});
		Metrics.event("Settings-ChangePassword");
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {	    
		// Both fields are read here on the UI thread and passed to the task in the order user ID,
		// current password, new password.
		if (positiveResult) {
			String currentPassword = passwordCurrentEdit.getText().toString();
			String newPassword = passwordNewEdit.getText().toString();

			ChangePasswordTask passwordTask = new ChangePasswordTask();
			passwordTask.execute(userId, currentPassword, newPassword);
		}
	}

	private class ChangePasswordTask extends AsyncTask<String, Void, Exception> {

		private ProgressDialog progressAlert;

		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(getContext());
			progressAlert.setMessage("Saving...");
			progressAlert.show();
		}

		@Override
		protected Exception doInBackground(String... params) {
			Exception e = null;
			String userId = params[0];
			String currentPassword = params[1];
			String newPassword = params[2];
			Map<String, String> values = new HashMap<String, String>();
			values.put("old_password", currentPassword);
			values.put("new_password", newPassword);
			// The new password is sent twice, filling both the new and the confirmation keys,
			// because the dialog has a single new-password field.
			values.put("confirm_new_password", newPassword);
			try {
				// Unlike the map options save, no sync follows this edit.
				service.editFamilyMemberValues(userId, values);
			} catch (Exception ex) {
				e = ex;
				Log.e(LOG_TAG, "Unable to update password", e);
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			if (e != null) {	
				String errMsg = e.getMessage();
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getContext().getString(R.string.server_fail);
				}
				Toast toast = Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG);
				toast.show();
				// onClick reopens this preference's dialog after a failure so the user can try
				// again; a success closes quietly.
				onClick();
			}
		}
	}
}
