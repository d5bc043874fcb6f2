/*
 * Shows an existing family invite for the entered email, naming the admin and the invite date, and
 * offers two ways on. Continue sends the confirmation invite again through ResendInviteTask, and
 * the link opens CreateAccountActivity. The task posts the email to the server. On success it
 * opens InviteSentActivity; on failure it shows the message in a toast, and in both cases this
 * screen then finishes. An OK result from any screen opened here finishes this one with OK as
 * well.
 */
package com.miritec.android.ui.reg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFoundActivity extends BaseActivity {
	
	private static final String LOG_TAG = "InviteFoundActivity";
	
	private ResendInviteTask resendTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.reg_invitefound);
		setTitle(R.string.reg_invitefound);
		resendTask = new ResendInviteTask();
		
		// setup the link to create account
        TextView textView = (TextView)findViewById(R.id.txt_link_create);
        // The link text is an HTML string resource, so its markup is rendered.
        textView.setText(Html.fromHtml(getString(R.string.create_account)));
        
        String firstName = getIntent().getStringExtra("com.miritec.ui.ADMIN_FIRST_NAME");
        String lastName = getIntent().getStringExtra("com.miritec.ui.ADMIN_LAST_NAME");
        
        // First and last names are trimmed and joined by a space, so a last name alone gets a
        // leading space. With no last name, lastName takes the first name so that the second title
        // still names someone.
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName))
        	name.append(firstName.trim());
        if (!TextUtils.isEmpty(lastName))
        	name.append(' ').append(lastName.trim());
        else
        	lastName = firstName;
        
        TextView textView1 = (TextView) findViewById(R.id.txt_title1);
        // Seven M letters give the full month name, followed by the day number. With no invite
        // date, the first format argument is empty.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMMMMM d");
        Date inviteDate = (Date) getIntent().getSerializableExtra("com.miritec.ui.INVITE_DATE");
        String inviteDateStr = "";
        if (inviteDate != null)
        	inviteDateStr = formatter.format(inviteDate);
        textView1.setText(String.format(getString(R.string.reg_invite_family), inviteDateStr, name.toString()));
        
        TextView textView2 = (TextView) findViewById(R.id.txt_title2);
        textView2.setText(String.format(getString(R.string.reg_invite_ask_join), lastName));

    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TextView textView = (TextView)findViewById(R.id.txt_link_create);
		textView.setOnClickListener(new CreateAccountListener());
		View view = findViewById(R.id.btn_continue);
		view.setOnClickListener(new ContinueListener());
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any request code counts; a cancelled result leaves this screen open.
        if (resultCode == RESULT_OK){
        	setResult(RESULT_OK);
        	finish();
        }
    }
	
	private class ContinueListener implements View.OnClickListener {
		public void onClick(View v) {
			// The task starts only while PENDING, and the button's listener is cleared on every
			// click.
			if (resendTask.getStatus() == AsyncTask.Status.PENDING) {            	            	
            	String email = getIntent().getStringExtra("com.miritec.ui.EMAIL_OR_ID");
            	resendTask.execute(email);
            }
			findViewById(R.id.btn_continue).setOnClickListener(null);
		}
	}
	
	private class CreateAccountListener implements View.OnClickListener {
        public void onClick(View v) {        	
            Intent intent = createIntent(CreateAccountActivity.class);
            startActivityForResult(intent, 100);
            TextView textView = (TextView)findViewById(R.id.txt_link_create);
            // Cleared so that a second tap cannot open another account screen; onResume attaches
            // it again when this screen returns.
            textView.setOnClickListener(null);
        }
	}

	private class ResendInviteTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressAlert;

        @Override
        protected void onPreExecute() {
            this.progressAlert = new ProgressDialog(InviteFoundActivity.this);
            this.progressAlert.setMessage("Sending invite...");
            this.progressAlert.show();
        }

        @Override
        protected String doInBackground(String... setup) {
            // Returns null on success and a message for the user otherwise. That is the server's
            // Message when the JSON Status is not 200, or server_fail on a connection or parse
            // failure, including a missing Status or Message field.
            HttpRunner httpRunner = HttpRunner.newInstance(InviteFoundActivity.this);
            String message = null;

            HttpRunner.Bean request = new HttpRunner.Bean();
            request.setMethod("POST");
            request.setUrl("/api/mobile/v2/sendConfirmInvite");
            request.addParam("email", setup[0]);
            try {
            	String response = httpRunner.execute(request);
            	JSONObject json = new JSONObject(response);
            	if (json.getInt("Status") != HttpStatus.SC_OK) {
            		message = json.getString("Message");
    			}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Connection failure", e);
    			message = getString(R.string.server_fail);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Bad response", e);
    			message = getString(R.string.server_fail);
			}

            return message;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// A null or empty result counts as success.
        	if (TextUtils.isEmpty(result)) {
        		Intent intent = createIntent(InviteSentActivity.class);
                startActivityForResult(intent, 100);
        	} else {
        		Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
                toast.show();
        	}
        	
        	if (progressAlert.isShowing()) {
        		progressAlert.dismiss();
        	}
        	
        	resendTask = new ResendInviteTask();        	
        	finish();
        }
	}
}
