/*
 * Asks what kind of phone the new member has and chooses the next step from the checked radio
 * button. For iPhone or Android, a background task sends the invite and then opens the invite-sent
 * screen. For another phone or no phone, it goes straight to a follow-up screen. The intent holds
 * the user id, email and phone from the previous step, and results from the next screen are merged
 * back into it, so going back returns the latest values.
 */
package com.miritec.android.ui.family;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.addmember.AddMemberNoteActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneCongratulationsActivity;
import com.miritec.android.utils.Metrics;

public class ChoosePhoneActivity extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "ChoosePhoneActivity";
    /**
     * The only request code used here; RESULT_OK from any next screen finishes this one with
     * RESULT_OK, which passes success back up the chain.
     */
    private static final int NEXT_SCREEN = 0;
    /**
     * A used SendTask cannot run again, so it is replaced after each run, and only a PENDING one
     * is started.
     */
    private SendTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.add_family_choose_phone);
        setBackTitle("Choose Phone");
        sendTask = new SendTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.btn_continue).setOnClickListener(new ContinueListener());
    }

    @Override
    public void onBackPressed() {
        // The intent's extras go back as cancel data, so the previous screen can copy an edited
        // email or phone into its fields.
        Intent data = new Intent();
        data.putExtras(getIntent());
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEXT_SCREEN) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (data != null) {
                // Other results merge their data into this intent and preset the result, so a
                // later back press reports those values.
                getIntent().putExtras(data);
                setResult(resultCode, data);
            }
        }
    }

    private class ContinueListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            RadioButton rbIPhone = (RadioButton) findViewById(R.id.rb_iphone);
            RadioButton rbAndroid = (RadioButton) findViewById(R.id.rb_android);
            RadioButton rbOther = (RadioButton) findViewById(R.id.rb_other);
            RadioButton rbNone = (RadioButton) findViewById(R.id.rb_nophone);

            // Both iPhone and Android send the invite right away; the task reads user id, email
            // and phone as params 0, 1 and 2.
            if (rbIPhone.isChecked() || rbAndroid.isChecked()) {
                if (sendTask.getStatus() == AsyncTask.Status.PENDING) {
                    sendTask.execute(
                            getIntent().getStringExtra("com.miritec.ui.USER_ID"),
                            getIntent().getStringExtra("com.miritec.ui.EMAIL"),
                            getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER")
                    );
                    Metrics.event("AddFamilyMember-Choose" + (rbIPhone.isChecked() ? "IPhone" : "Android"));
                }
            } else if (rbOther.isChecked()) {
                Intent intent = createIntent(OtherPhoneCongratulationsActivity.class);
                startActivityForResult(intent, NEXT_SCREEN);
                // Removing the listener keeps a second tap from opening the screen twice; onResume
                // sets it again when this screen shows again.
                findViewById(R.id.btn_continue).setOnClickListener(null);
                Metrics.event("AddFamilyMember-ChooseOther");
            } else if (rbNone.isChecked()) {
                Intent intent = createIntent(AddMemberNoteActivity.class);
                startActivityForResult(intent, NEXT_SCREEN);
                findViewById(R.id.btn_continue).setOnClickListener(null);
                Metrics.event("AddFamilyMember-ChooseNone");
            } else {
                // With no option checked, the member's first name is used in a prompt and the
                // screen stays put.
                Toast toast = Toast.makeText(getApplicationContext(), String
                        .format("Please choose what type of phone %s has", getFirstName()),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    private class SendTask extends AsyncTask<String, Void, Exception> {
        private ProgressDialog progressAlert;
        private String uid, email, phone;

        @Override
        protected void onPreExecute() {
            Log.i("ADD_MEMBER", "onPreExecute");
            progressAlert = new ProgressDialog(ChoosePhoneActivity.this);
            progressAlert.setMessage("Sending invite...");
            progressAlert.show();
        }

        @Override
        protected Exception doInBackground(String... params) {
            Exception error = null;
            uid = params[0];
            email = params[1];
            phone = params[2];

            try {
                lifeInterface.sendInvite(uid, email, phone);
            } catch (Exception e) {
                error = e;
                Log.e(LOG_TAG, "Could not send invite", e);
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (progressAlert.isShowing()) {
                progressAlert.dismiss();
            }
            if (error == null) {
                Intent intent = createIntent(InviteSentActivity.class);
                try {
                    // The admin flag and email only add details to the invite-sent screen; if the
                    // service call fails they are left out, and the screen still opens.
                    FamilyMember active = getService().getActiveFamilyMember();
                    intent.putExtra("com.miritec.ui.SHOW_INSTRUCTIONS", active.isAdmin());
                    intent.putExtra("com.miritec.ui.ADMIN_EMAIL", active.getEmail());
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Could not check admin status", e);
                }
                getIntent().putExtra("com.miritec.ui.EMAIL", email);

                startActivityForResult(intent, NEXT_SCREEN);
            } else {
                String message = error.getMessage();

                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.server_fail);
                }

                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
                // On failure the email is dropped from the intent, so backing out does not send it
                // to the previous screen.
                getIntent().removeExtra("com.miritec.ui.EMAIL");
            }
            // A fresh task lets Continue send again after either outcome.
            sendTask = new SendTask();
        }
    }
}
