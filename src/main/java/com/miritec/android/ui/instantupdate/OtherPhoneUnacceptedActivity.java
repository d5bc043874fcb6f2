/*
 * Lets the user resend a tracking invite to a family member who has not accepted one, editing the
 * phone number first. The send runs in the background on an InstantUpdateRequestTask behind a
 * progress dialog. Success closes the screen; failure shows a toast and leaves the screen open for
 * another try. The click handler only starts requestTask while it is still pending, and the task
 * installs a fresh instance when it is done.
 */
package com.miritec.android.ui.instantupdate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.utils.Metrics;

public class OtherPhoneUnacceptedActivity extends BaseFamilyMemberActivity {
	
	private static final String LOG_TAG = OtherPhoneUnacceptedActivity.class.getSimpleName();
	
	/**
	 * Background send of one invite. It returns any exception from doInBackground instead of
	 * throwing it, so onPostExecute on the UI thread can report it.
	 */
	private class InstantUpdateRequestTask extends AsyncTask<String, Void, Exception> {
		private ProgressDialog progressAlert;
		
		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(OtherPhoneUnacceptedActivity.this);
			progressAlert.setMessage("Sending invite...");
			progressAlert.show();
		}
		
		@Override
		protected Exception doInBackground(String... params) {
			// Params are positional: the member's user ID first, then the phone number.
			String uid = params[0];
			String phone = params[1];
			
			try {
				lifeInterface.sendTrackingRequest(uid, phone);
			} catch (Exception e) {
				return e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			// An AsyncTask can run only once, so a new pending task is installed here; without it,
			// the resend button would do nothing after the first attempt.
			requestTask = new InstantUpdateRequestTask();
			
			if (e == null) {
				Metrics.event("instant-up-resend-invite-success");
				finish();
			} else {
				Metrics.event("instant-up-resend-invite-fail");
				
				String errMsg = e.getMessage();
				// Falls back to the generic server_fail text when the exception carries no
				// message, so the toast is never blank.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.server_fail);
				}
				Toast toast = Toast.makeText(OtherPhoneUnacceptedActivity.this, errMsg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	private InstantUpdateRequestTask requestTask = new InstantUpdateRequestTask();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.other_phone_unaccepted);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);

		findViewById(R.id.resend_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps while a send is running are ignored, because the current task is then
				// RUNNING rather than PENDING.
				if (requestTask.getStatus() == AsyncTask.Status.PENDING) {
					EditText phoneTxt = (EditText)findViewById(R.id.edit_phone);
					// The number is sent exactly as shown in the field, including any separators
					// the formatting watcher inserted.
					String phone = phoneTxt.getText().toString();
					String uid = getFamilyMember().getUserID();
					
					requestTask.execute(uid, phone);
					
					Metrics.event("instant-up-resend-invite-try");
				}
			}
		});

		// When useClose is true, the second button opens the member's settings; otherwise it is
		// relabelled Close and only finishes this screen.
		if (getIntent().getBooleanExtra("useClose", false)) {
			findViewById(R.id.go_to_profile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OtherPhoneUnacceptedActivity.this.finish();

					Intent i = createIntent(MemberPreferencesActivity.class);
					i.putExtra("com.miritec.ui.FAMILY_MEMBER", getFamilyMember());
					startActivity(i);
				}
			});
		} else {
			Button btn = (Button)findViewById(R.id.go_to_profile);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			btn.setText("Close");
		}
		
		TextView textUnaccepted = (TextView)findViewById(R.id.txt_unaccepted);
		String s = String.format(getResources()
				.getString(R.string.other_phone_unaccepted), getFirstName());
		textUnaccepted.setText(s);
	    EditText phoneEdit = (EditText)findViewById(R.id.edit_phone);
	    phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}
	
	public void onServiceConnected() {
		FamilyMember fm = getFamilyMember();
		EditText phoneTxt = (EditText)findViewById(R.id.edit_phone);
		// The stored number set here passes through the formatting watcher that onCreate attached
		// to this field.
		phoneTxt.setText(fm.getInstantPhone());
	}
	
	protected void onResume() {
		super.onResume();
		
		Metrics.event("instant-up-resend-invite");
	}
	
}
