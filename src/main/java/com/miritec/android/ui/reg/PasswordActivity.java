/*
 * Asks for the password or PIN belonging to the identifier passed in as
 * LoginActivity.EXTRA_EMAILORID and checks it on a background task. The mode comes from
 * PASSWORD_TYPE and defaults to password. It sets the keyboard, the hint, and whether the
 * forgot-password link prefills the email. The task logs the service out and posts the credentials
 * to the check-login endpoint. An administrator with a family of two or more, signing in by
 * password, gets names and personal PINs collected and handed to PickMemberActivity. Everyone else
 * signs in through the service and goes to MainActivity. A RESULT_OK from a child screen is passed
 * up.
 */
package com.miritec.android.ui.reg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.utils.Metrics;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    private final static String LOG_TAG = "PasswordActivity";

    /**
     * Extra key for the input mode, with values TYPE_PASSWORD (1) and TYPE_PIN (2); a missing
     * extra means TYPE_PASSWORD.
     */
    public static final String PASSWORD_TYPE = "type";

    public static final int TYPE_PASSWORD = 1;

    public static final int TYPE_PIN = 2;

    /**
     * Assigned in onCreate from PASSWORD_TYPE. It is read later by the forgot-password click and
     * by SigninTask, both of which run only after onCreate has set it.
     */
    private int mType;

    /**
     * Runs once; onPostExecute replaces it with a fresh instance so the button works again after
     * any outcome.
     */
    private SigninTask signinTask;
    private TextView tvForgotPasswd;

    /**
     * Called when the activity is first created.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.reg_pw);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent);

        signinTask = new SigninTask();

        // Add the first name into the title
        if (getIntent().hasExtra(
            LoginActivity.EXTRA_FIRST_NAME)) {
            // Only callers that pass a first name, as the password branch of LoginActivity does,
            // get the personal title; otherwise the layout's own title stays.
            TextView txtTitle = (TextView) findViewById(R.id.txt_title);
            txtTitle.setText(String.format(
                "Hi %s, enter your password to continue",
                getIntent()
                    .getStringExtra(
                        LoginActivity.EXTRA_FIRST_NAME)));
        }

        // Forgot password
        tvForgotPasswd = (TextView) findViewById(R.id.txt_forgotpasswd);
        tvForgotPasswd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PasswordActivity.this,
                    ForgotPasswordActivity.class);

                // Pass email if first intent was to log in. Otherwise, don't
                // autofill
                if (mType == TYPE_PASSWORD) {
                    // In PIN mode the identifier may be a PIN rather than an email, so the reset
                    // screen is left blank.
                    intent.putExtra(
                        "com.miritec.ui.EMAIL",
                        getIntent()
                            .getStringExtra(LoginActivity.EXTRA_EMAILORID));
                }
                startActivity(intent);
            }
        });

        View btn = findViewById(R.id.btn_login);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps while a sign-in is running are ignored. The identifier from the intent and
                // the typed secret are passed in that order, matching args[0] and args[1] in
                // doInBackground.
                if (signinTask.getStatus() == AsyncTask.Status.PENDING) {
                    signinTask.execute(
                        getIntent()
                            .getStringExtra(LoginActivity.EXTRA_EMAILORID),
                        ((EditText) findViewById(R.id.edit_password)).getText()
                            .toString());
                }
            }
        });

        mType =
            getIntent()
                .getIntExtra(PASSWORD_TYPE, TYPE_PASSWORD);

        EditText edit = (EditText) findViewById(R.id.edit_password);

        if (mType == TYPE_PASSWORD) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edit.setHint("Password");
        } else {
            // PIN mode shows a numeric keyboard only; the value is still sent as a string.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit.setHint("PIN number");
        }

        // Any keyboard action submits through the login button so its PENDING guard applies.
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {
                findViewById(R.id.btn_login).performClick();
                return true;
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordActivity.this.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the return is ok, than means the login request succeed pass it on
        if (resultCode == RESULT_OK) {
            // As in LoginActivity, the request code is not checked, so any child returning
            // RESULT_OK closes this screen and reports the same upward.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns the exception that stopped the sign-in, or null on success. The other fields are
     * filled on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private class SigninTask extends AsyncTask<String, Void, Exception> {
        private ArrayList<String> names = new ArrayList<String>();

        private ArrayList<String> pins = new ArrayList<String>();

        private String familyPin;

        private String adminPin;

        private ProgressDialog progressAlert;

        private boolean authorized;

        protected void onPreExecute() {
            progressAlert = new ProgressDialog(PasswordActivity.this);
            progressAlert.setMessage("Signing in...");
            progressAlert.show();
            // Reset before each attempt and set only after the request succeeds, so a failed
            // attempt leaves it false.
            authorized = false;
        }

        protected Exception doInBackground(String... args) {
            Exception error = null;
            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setMethod("POST");
            bean.addParam("login", args[0]);
            bean.addParam("password", args[1]);
            bean.setUrl("/api/mobile/checkLogin");

            // If getService returns null, the logout call below throws, and the catch block turns
            // that into an error toast.
            Life360ServiceInterface lifeInterface = getService();

            HttpRunner runner = HttpRunner.newInstance(PasswordActivity.this);
            try {
                // Make sure it's a clean login
                lifeInterface.logout();
                String rsp = runner.execute(bean);
                JSONObject obj = new JSONObject(rsp);
                int status = obj.getInt("Status");
                // A non-200 Status turns the server's Message into the exception message, which
                // onPostExecute shows in a toast.
                if (status != HttpStatus.SC_OK) {
                    String message = obj.getString("Message");
                    throw new IOException(message);
                }

                // Check if admin, if so, then pull back all the family members
                boolean isAdmin = obj.getBoolean("IsAdmin");
                JSONArray family = obj.optJSONArray("Family");
                // Member picking happens only for an admin signing in with a password whose family
                // has at least two entries. A PIN login or a one-member family signs in directly.
                if (isAdmin
                    && mType != TYPE_PIN && family != null
                    && family.length() > 1) {
                    familyPin = obj.getString("FamilyPin");
                    adminPin = obj.getString("PersonalPin");
                    for (int i = 0; i < family.length(); i++) {
                        JSONObject entry = family.getJSONObject(i);
                        String first = entry.getString("FirstName");
                        String last = entry.getString("LastName");
                        // Names are trimmed and joined with one space, so an empty last name
                        // leaves just the first: first " A " and last "" give "A".
                        first = first.trim();
                        String name = first;
                        if (last != null) {
                            last = last.trim();
                            name += " " + last;
                            name = name.trim();
                        }
                        // names and pins grow together, so index i in both refers to the same
                        // member; PickMemberActivity relies on that pairing.
                        names.add(name);
                        String pin = entry.getString("PersonalPin");
                        pins.add(pin);
                    }
                } else {
                    // Do a full sign in through the service
                    lifeInterface.signin(args[0], args[1]);
                }
                // Read in both branches. The admin branch makes no signin call here, and
                // onPostExecute goes to the member picker when this is false.
                authorized = lifeInterface.isAuthorized();
            } catch (Exception e) {
                // Any failure, including JSON errors and the IOException above, is logged and
                // returned rather than thrown.
                Log.e(LOG_TAG, "Could not login", e);
                error = e;
            }
            return error;
        }

        protected void onPostExecute(Exception error) {
            if (progressAlert.isShowing()) {
                progressAlert.dismiss();
            }
            // Replaced before branching so a retry works after an error, since an AsyncTask can't
            // run twice.
            signinTask = new SigninTask();

            // If no errors, than go into the application
            if (error == null) {
                // Checked in order: an authorized session goes to the main screen, two or more
                // collected PINs open the picker, and anything else also goes to the main screen.
                if (authorized) {
                    // RESULT_OK is set first so the caller closes too; then a new MainActivity
                    // starts and the "Login" event opened by LoginActivity is ended.
                    setResult(RESULT_OK);
                    finish();
                    Intent intent =
                        new Intent(PasswordActivity.this, MainActivity.class);
                    startActivity(intent);

                    Metrics.endEvent("Login");
                } else if (pins.size() > 1) {
                    Intent intent = createIntent(PickMemberActivity.class);
                    intent.putStringArrayListExtra(
                        PickMemberActivity.EXTRA_FAMILY_NAMES,
                        names);
                    intent.putStringArrayListExtra(
                        PickMemberActivity.EXTRA_PERSONAL_PINS,
                        pins);
                    intent.putExtra("com.miritec.ui.BACK_TITLE",
                        "Welcome Back");
                    intent.putExtra(PickMemberActivity.EXTRA_FAMILY_PIN,
                        familyPin);
                    intent.putExtra(PickMemberActivity.EXTRA_ADMIN_PIN,
                        adminPin);
                    // Uses request code 100 like the rest of the chain; a RESULT_OK from the
                    // picker closes this screen through onActivityResult.
                    startActivityForResult(intent, 100);
                } else {
                    // Users with no family should still get access to app
                    setResult(RESULT_OK);
                    finish();
                    Intent intent =
                        new Intent(PasswordActivity.this, MainActivity.class);
                    startActivity(intent);

                    Metrics.endEvent("Login");
                }
            } else {
                String message = error.getMessage();
                // Exceptions without a message, such as a NullPointerException, fall back to the
                // server_fail string.
                if (message == null) {
                    message = getString(R.string.server_fail);
                }
                Toast toast =
                    Toast.makeText(PasswordActivity.this,
                        message,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
