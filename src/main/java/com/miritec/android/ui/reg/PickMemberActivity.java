/*
 * Shows the family member names from EXTRA_FAMILY_NAMES as a single-choice list and signs in as
 * whichever member is tapped. It sends the family PIN together with that member's personal PIN,
 * taken from the same index of EXTRA_PERSONAL_PINS. The sign-in runs on a background task through
 * lifeInterface. Success reports RESULT_OK, opens MainActivity and ends the "Login" metrics event.
 * Failure shows a toast and prepares a new task for another tap.
 */
package com.miritec.android.ui.reg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.List;

public class PickMemberActivity extends BaseActivity {
    private static final String LOG_TAG = "PickMemberActivity";

    public final static String EXTRA_FAMILY_NAMES =
        "com.miritec.ui.FAMILY_NAMES";

    public final static String EXTRA_PERSONAL_PINS =
        "com.miritec.ui.PERSONAL_PINS";

    public final static String EXTRA_FAMILY_PIN =
        "com.miritec.ui.FAMILY_PIN";

    public final static String EXTRA_ADMIN_PIN =
        "com.miritec.ui.ADMIN_PIN";

    private SigninTask signinTask;

    /**
     * Called when the activity is first created.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.reg_pickmember);

        setTitle(R.string.reg_pickmember);

        ListView membersList = (ListView) findViewById(R.id.spinner_members);
        // The caller must supply EXTRA_FAMILY_NAMES, because a null list makes this ArrayList copy
        // throw.
        List<String> list =
            new ArrayList<String>(
                getIntent().getStringArrayListExtra(EXTRA_FAMILY_NAMES));
        ArrayAdapter<String> membersAdapter =
            new ArrayAdapter<String>(PickMemberActivity.this,
                android.R.layout.simple_list_item_single_choice,
                list);
        membersAdapter
            .setDropDownViewResource(android.R.layout.simple_list_item_1);
        membersList.setAdapter(membersAdapter);
        // Tapping a row is the selection itself; there is no separate confirm step.
        membersList.setOnItemClickListener(new ContinueClickListener());

        signinTask = new SigninTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the return is ok, than means the login request succeed pass it back
        if (resultCode == RESULT_OK) {
            // A RESULT_OK from a child closes this screen and reports the same to its caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    private class ContinueClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
            long id) {
            // Only one sign-in runs at a time; taps during an attempt are ignored, and after a
            // success the screen closes rather than replacing the task.
            if (signinTask.getStatus() == AsyncTask.Status.PENDING) {
                List<String> pins =
                    getIntent().getStringArrayListExtra(
                        EXTRA_PERSONAL_PINS);

                String familyPin =
                    getIntent().getStringExtra(EXTRA_FAMILY_PIN);

                // pos indexes the pin list directly, so it must be in the same order as the names
                // list: tapping the second name sends the second PIN.
                signinTask.execute(familyPin, pins.get(pos));
            }
        }
    }

    private class SigninTask extends AsyncTask<String, Void, Exception> {
        private ProgressDialog progressAlert;

        protected void onPreExecute() {
            progressAlert = new ProgressDialog(PickMemberActivity.this);
            progressAlert.setMessage("Signing in...");
            progressAlert.show();
        }

        protected Exception doInBackground(String... args) {
            Exception error = null;
            try {
                // args[0] is the family PIN and args[1] the personal PIN, in the order execute
                // passed them.
                lifeInterface.signin(args[0], args[1]);
            } catch (Exception e) {
                Log.e(LOG_TAG, "lifeInterface.checkSignin", e);
                error = e;
            }
            return error;
        }

        protected void onPostExecute(Exception error) {
            if (progressAlert.isShowing()) {
                progressAlert.dismiss();
            }
            // If no errors, than go into the application
            if (error == null) {
                setResult(RESULT_OK);
                finish();
                Intent intent =
                    new Intent(PickMemberActivity.this, MainActivity.class);
                startActivity(intent);

                Metrics.endEvent("Login");
            } else {
                String msg = error.getMessage();
                // An empty or missing message falls back to a fixed network-failure text.
                if (TextUtils.isEmpty(msg)) {
                    msg = "Could not contact Life360";
                }
                Toast toast =
                    Toast.makeText(PickMemberActivity.this,
                        msg,
                        Toast.LENGTH_LONG);
                toast.show();
                // Only failures replace the task, so the user can tap another or the same member
                // to retry.
                signinTask = new SigninTask();
            }
        }
    }
}
