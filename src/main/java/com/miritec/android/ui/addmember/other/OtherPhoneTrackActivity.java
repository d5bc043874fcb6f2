/*
 * Collects a phone number and asks the service to send a tracking request for the user id from the
 * intent. The continue button runs a single RequestInstantUpdate task, which shows a progress
 * dialog and sends the request in the background. On success it opens OtherPhoneRequestedActivity
 * with request code 102; on failure it shows a toast. Because an AsyncTask can execute only once,
 * a fresh task replaces the used one when it finishes, and the PENDING check ignores taps while a
 * request runs. A RESULT_OK from the requested screen is passed up and finishes this activity.
 */
package com.miritec.android.ui.addmember.other;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import com.miritec.android.utils.Metrics;

public class OtherPhoneTrackActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "OtherPhoneTrackActivity";

    private RequestInstantUpdate instantUpdateTask;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.other_phone_track);

        instantUpdateTask = new RequestInstantUpdate();

        EditText phone = (EditText)findViewById(R.id.phone_number);
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // A default back title is set only when the caller supplied none.
        if (TextUtils.isEmpty(getIntent().getStringExtra("com.miritec.ui.BACK_TITLE"))) {
            setBackTitle("Setup Tracking");
        }

        if (getIntent().hasExtra("com.miritec.ui.PHONE_NUMBER")) {
            phone.setText(getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));
        }

        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (instantUpdateTask.getStatus() == AsyncTask.Status.PENDING) {
                    EditText phoneText = (EditText)findViewById(R.id.phone_number);
                    StringBuilder phone = new StringBuilder(phoneText.getText().toString());
                    String uid = getIntent().getStringExtra("com.miritec.ui.USER_ID");

                    // Strip everything but digits from the number
                    for (int i = phone.length() - 1; i >= 0; i--) {
                        if (!Character.isDigit(phone.charAt(i))) {
                            phone.deleteCharAt(i);
                        }
                    }

                    // The uid goes in as params[0] and the digits-only number as params[1],
                    // matching how doInBackground reads them.
                    instantUpdateTask.execute(uid, phone.toString());

                    Metrics.event("Instant-SendFirstInvite");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 102 &&
                resultCode == RESULT_OK){
            setResult(resultCode);
            finish();
        }
    }

    private class RequestInstantUpdate extends AsyncTask<String, Void, Exception> {
        private ProgressDialog progressAlert;
        private String phone;

        @Override
        protected void onPreExecute() {
            progressAlert = new ProgressDialog(OtherPhoneTrackActivity.this);
            progressAlert.setMessage("Sending invite...");
            progressAlert.show();
        }

        @Override
        protected Exception doInBackground(String... params) {
            Exception e = null;
            String uid = params[0];
            phone = params[1];

            // Send server notice that we're requesting this person's location...
            try {
                // Any exception is caught and returned instead of thrown, so onPostExecute on the
                // main thread can report it.
                lifeInterface.sendTrackingRequest(uid, phone);
            }
            catch (Exception ex) {
                e = ex;
                Log.e(LOG_TAG, "Unable to request tracking", e);
            }

            return e;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (progressAlert.isShowing()) {
                progressAlert.dismiss();
            }

            if (e == null) {
                getFirstName();
                Intent continueIn = createIntent(OtherPhoneRequestedActivity.class);
                // Passes the digits-only number, not the formatted text, to the next screen.
                continueIn.putExtra("com.miritec.ui.PHONE_NUMBER", phone);
                startActivityForResult(continueIn, 102);
            }
            else {
                String errorMessage = e.getMessage();
                // Falls back to the server_fail string when the exception has a null or empty
                // message.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getString(R.string.server_fail);
                }
                Toast errorToast = Toast.makeText(OtherPhoneTrackActivity.this, errorMessage, Toast.LENGTH_LONG);
                errorToast.setGravity(Gravity.CENTER, 0, 0);
                errorToast.show();
            }

            // Replacing the finished task puts the field back in the PENDING state, so the
            // continue button works again after both success and failure.
            instantUpdateTask = new RequestInstantUpdate();
        }

    }
}
