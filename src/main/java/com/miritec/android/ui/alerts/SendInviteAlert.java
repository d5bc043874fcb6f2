/*
 * Sends an invitation email for the selected family member, with the address field prefilled once
 * the service connects. The button reads the current address and starts a SendEmailTask. That task
 * shows a progress dialog, sends the invite off the UI thread, reports the outcome in a toast and
 * finishes the activity.
 */
package com.miritec.android.ui.alerts;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

public class SendInviteAlert extends BaseFamilyMemberActivity {
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Metrics.event("miniprofile-send-invite");
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.send_invite_alert);
        
        findViewById(R.id.send_invite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    final EditText emailEditor = (EditText) findViewById(R.id.email);
			    
                Metrics.event("miniprofile-send-invite-try");
                
			    // The address is read at tap time, so any edits after prefilling are what gets
			    // sent.
			    final String email = emailEditor.getText().toString();
				SendEmailTask async = new SendEmailTask(email);
				async.execute();
			}        	
        });
    }
    
    @Override
    public void onServiceConnected() {
        final EditText emailEditor = (EditText) findViewById(R.id.email);
        emailEditor.setText(getFamilyMemberEmail());
    }
    
    private class SendEmailTask extends AsyncTask<Void, Void, Exception> {
    	private final String email;
		private ProgressDialog progressAlert;

		public SendEmailTask(String email) {
			this.email = email;
		}
		
		@Override
		protected Exception doInBackground(Void... arg) {
			Exception error = null;
			try {
				lifeInterface.sendInvite(getUid(), email, null);
			} catch (Exception ex) {
				error = ex;
			}

			return error;
		}
		
		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(SendInviteAlert.this);
    	    progressAlert.setMessage("Sending invite...");
    	    progressAlert.show();			
		}

		@Override
		protected void onPostExecute(Exception exception) {
			// The success or failure metric is logged next. The toast then shows either the
			// success text or the exception's own message. Either way the activity finishes.
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			
            if (exception == null) {
                Metrics.event("miniprofile-send-invite-success");
            }
            else {
                Metrics.event("miniprofile-send-invite-fail");
            }
			
			final String s = exception == null ? "Your email was sent successfully" : exception.getMessage();
			Toast toast = Toast.makeText(SendInviteAlert.this, s, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			finish();
		}
    }
}
