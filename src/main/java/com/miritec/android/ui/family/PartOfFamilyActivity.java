/*
 * Screen that offers to send an invite for a user who, by its texts, is already part of another
 * family; the user can send or close. Tapping send runs SendTask with the user ID, email and phone
 * extras. The task shows a progress dialog, calls lifeInterface.sendInvite on a worker thread,
 * then either finishes with RESULT_OK and opens InviteSentActivity without instructions, or shows
 * a toast with the error. After each run the task is replaced with a new one, so send can be
 * retried after a failure. Both buttons record a Metrics event.
 */
package com.miritec.android.ui.family;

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

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class PartOfFamilyActivity extends BaseActivity {
    private static final String LOG_TAG = "PartOfFamilyActivity";
    public static final String EXTRA_ADMIN_FULL_NAME = "com.miritec.ui.ADMIN_FULL_NAME";
    public static final String EXTRA_ADMIN_FIRST = "com.miritec.ui.ADMIN_FIRST";

    private SendTask sendTask;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.add_family_part_of_family);
        setBackTitle("Add Family Member");

        // underlined close link
        TextView btnText = (TextView) findViewById(R.id.btn_close);
        // Wrapping the layout text in u tags makes Html.fromHtml render it underlined.
        btnText.setText(Html.fromHtml("<u>" + btnText.getText().toString() + "</u>"));

        btnText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                PartOfFamilyActivity.this.setResult(RESULT_OK);
                PartOfFamilyActivity.this.finish();

                Metrics.event("AddFamilyMember-MergeCancel");
            }
        });

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // An AsyncTask can execute only once, so taps while it runs or after it ends start
                // nothing. The metrics event is still recorded for every tap.
                if (sendTask.getStatus() == AsyncTask.Status.PENDING)
                    sendTask.execute(getIntent().getStringExtra("com.miritec.ui.USER_ID"), getIntent().getStringExtra("com.miritec.ui.EMAIL"), getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));

                Metrics.event("AddFamilyMember-MergeSend");
            }
        });

        // code to modify the title/message based on the name
        TextView text = (TextView) findViewById(R.id.txt_title);
        // The title pattern takes one argument, the first name.
        text.setText(String.format(text.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));

        text = (TextView) findViewById(R.id.txt_message);
        // Arguments go in this order: first name, admin full name, admin first name, matching the
        // message pattern's placeholders.
        text.setText(String.format(text.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"), getIntent().getStringExtra(EXTRA_ADMIN_FULL_NAME), getIntent().getStringExtra(EXTRA_ADMIN_FIRST)));

        // Created after the listeners are set; the send listener reads this field only when
        // tapped, by which time it exists.
        sendTask = new SendTask();
    }

    /**
     * Returns the caught exception, or null on success, so onPostExecute on the UI thread can
     * choose the outcome.
     */
    private class SendTask extends AsyncTask<String, Void, Exception> {

        private String uid;
        private String email;
        private String phone;

        private ProgressDialog progressAlert;

        @Override
        protected void onPreExecute() {
            // show here the progress dialog
            progressAlert = new ProgressDialog(PartOfFamilyActivity.this);
            progressAlert.setMessage("Sending invite...");
            progressAlert.show();
        }

        @Override
        protected Exception doInBackground(String... params) {
            // send the invite
            uid = params[0];
            email = params[1];
            phone = params[2];

            Exception error = null;

            // Every exception is caught, so any failure reaches onPostExecute instead of ending
            // the worker thread.
            try {
                lifeInterface.sendInvite(uid, email, phone);
            } catch (Exception ex) {
                error = ex;
                Log.e(LOG_TAG, "Could not send invite", error);
            }

            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // The dialog is dismissed only if it is still showing.
            if (progressAlert.isShowing())
                progressAlert.dismiss();

            if (error == null) {
                // invite sent successfully
                Intent i = createIntent(InviteSentActivity.class);
                // False makes InviteSentActivity show its plain panel, not the instructions panel.
                i.putExtra(InviteSentActivity.EXTRA_SHOW_INSTRUCTIONS, false);
                PartOfFamilyActivity.this.setResult(RESULT_OK);
                PartOfFamilyActivity.this.finish();
                // The new screen starts even though finish() has already been called on this one.
                PartOfFamilyActivity.this.startActivity(i);
            } else {
                String errMsg = error.getMessage();
                // A null or empty exception message falls back to the generic server failure
                // string.
                if (TextUtils.isEmpty(errMsg))
                    errMsg = getString(R.string.server_fail);
                Toast toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG);
                toast.show();
            }

            // resets the task so we can use it again
            sendTask = new SendTask();
        }
    }
}
