/*
 * Takes an email or PIN, checks it on a background task, and sends the user to the next
 * registration screen based on the login type in the server reply. That next screen is one of
 * four: password entry, PIN entry, a found-invite screen, or account creation prefilled from the
 * device contact whose email matches what was typed. Every child screen is started with request
 * code 100, and a RESULT_OK coming back is passed up by finishing this screen with RESULT_OK too.
 * Only one LoginTask is held at a time. Because an AsyncTask instance runs only once, a fresh one
 * is created whenever its progress dialog is dismissed.
 */
package com.miritec.android.ui.reg;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private final static String LOG_TAG = "LoginActivity";

    /**
     * Intent extra keys written for the screens opened from here; PasswordActivity reads
     * EXTRA_FIRST_NAME and EXTRA_EMAILORID through these constants rather than through the literal
     * strings.
     */
    public static final String EXTRA_ADMIN_FIRST_NAME = "com.miritec.ui.ADMIN_FIRST_NAME";

    public static final String EXTRA_ADMIN_LAST_NAME = "com.miritec.ui.ADMIN_LAST_NAME";

    public static final String EXTRA_FIRST_NAME = "com.miritec.ui.FIRST_NAME";

    public static final String EXTRA_LAST_NAME = "com.miritec.ui.LAST_NAME";

    /**
     * This extra carries a java.util.Date put as a Serializable value, not the raw text from the
     * reply.
     */
    public static final String EXTRA_INVITE_DATE = "com.miritec.ui.INVITE_DATE";

    public static final String EXTRA_EMAILORID = "com.miritec.ui.EMAIL_OR_ID";

    /**
     * The pending or running login check. The click handler starts it only while its status is
     * PENDING, so repeated taps during a check do nothing.
     */
    private LoginTask loginTask;

    /**
     * Called when the activity is first created.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.reg_login);

        loginTask = new LoginTask();

        View btn = findViewById(R.id.btn_connect);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A task that has started or finished is no longer PENDING, so taps are ignored
                // until the dismiss listener set in onPreExecute swaps in a new task.
                if (loginTask.getStatus() == AsyncTask.Status.PENDING) {
                    EditText editId = (EditText) findViewById(R.id.edit_id);
                    String text = editId.getText().toString();

                    // Check if not empty
                    if (TextUtils.isEmpty(text)) {
                        // Empty input never reaches the server; the user only sees a toast and the
                        // task stays PENDING for the next try.
                        Toast toast =
                            Toast.makeText(LoginActivity.this,
                                "Please enter an email or pin", Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Run on other thread
                        loginTask.execute(text);
                    }
                }
            }
        });

        EditText loginEdit = (EditText) findViewById(R.id.edit_id);
        // Any editor action, such as Done on the soft keyboard, is routed through the connect
        // button so the same empty check and PENDING guard apply; returning true marks the action
        // as handled.
        loginEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {
                findViewById(R.id.btn_connect).performClick();
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the "Login" metrics event each time the screen starts; PasswordActivity,
        // PickMemberActivity and MembersAddedActivity close it with Metrics.endEvent once the user
        // reaches the main screen.
        Metrics.event("Login", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the return is ok, than means the login request succeed pass it on
        if (resultCode == RESULT_OK) {
            // Any child that ends with RESULT_OK means sign-in finished further down the chain, so
            // this screen reports the same to its own caller and closes. The request code is not
            // checked, so every child result is treated alike.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Runs the login check off the UI thread. It takes the typed identifier, returns the server's
     * JSON reply, and branches on that reply back on the UI thread in onPostExecute.
     */
    private class LoginTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Kept so onPostExecute can forward the same identifier to the next screen as
         * EXTRA_EMAILORID.
         */
        private String login;

        private ProgressDialog progressAlert;

        protected void onPreExecute() {
            progressAlert = new ProgressDialog(LoginActivity.this);
            progressAlert
                .setMessage("Checking login...");
            // Any dismissal, including the one done in onPostExecute, replaces the finished task
            // so the button can start a new check, since an AsyncTask can't be executed twice.
            progressAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loginTask = new LoginTask();
                }
            });
            progressAlert.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            login = args[0];
            // onPostExecute treats a null reply as a network failure and shows a toast without
            // reading any fields.
            return SignIn.checkLogin(LoginActivity.this, login);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            super.onPostExecute(jsonResponse);

            // Hide progress dialog
            if (progressAlert.isShowing())
                progressAlert.dismiss();

            // Check for network problems
            if (jsonResponse == null) {
                Toast.makeText(LoginActivity.this,
                    "Could not contact Life360",
                    Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // Status mirrors an HTTP code. Anything other than 200 carries a Message that is
                // shown as is. A missing Status or Message throws JSONException, which is only
                // logged.
                int status = jsonResponse.getInt("Status");
                if (status != HttpStatus.SC_OK) {
                    // Got an error message back
                    String message = jsonResponse.getString("Message");
                    Toast toast =
                        Toast.makeText(LoginActivity.this,
                            message,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Check for state machine
                    int state = SignIn.getLoginType(jsonResponse);

                    // optString yields an empty string when the key is absent, and the isEmpty
                    // check in the invite branch then leaves the extra out. Only that branch uses
                    // this value.
                    String adminFirstName =
                        jsonResponse.optString("AdminFirstName");

                    // Login types handled: 1 asks for a password and greets by first name, 2 asks
                    // for a PIN, 4 shows a found invite, and 3 creates a new account. Any other
                    // value opens no screen.
                    if (state == 1) {
                        Intent intent = createIntent(PasswordActivity.class);
                        intent.putExtra(PasswordActivity.PASSWORD_TYPE,
                            PasswordActivity.TYPE_PASSWORD);
                        intent.putExtra(EXTRA_FIRST_NAME,
                            jsonResponse.optString("FirstName"));
                        intent.putExtra(EXTRA_EMAILORID, login);
                        startActivityForResult(intent, 100);

                    } else if (state == 2) {
                        Intent intent = createIntent(PasswordActivity.class);
                        intent.putExtra(PasswordActivity.PASSWORD_TYPE,
                            PasswordActivity.TYPE_PIN);
                        intent.putExtra(EXTRA_EMAILORID, login);
                        startActivityForResult(intent, 100);

                    } else if (state == 4) {
                        // These fields use getString, so a type 4 reply missing any invite field
                        // throws JSONException and no screen opens.
                        String firstName =
                            jsonResponse.getString("InviteFirstName");
                        String lastName =
                            jsonResponse.getString("InviteLastName");
                        String adminLastName =
                            jsonResponse.getString("AdminLastName");
                        String inviteDate =
                            jsonResponse.getString("InviteDate");
                        String inviteZone =
                            jsonResponse.getString("InviteZone");

                        // The zone is appended straight after the seconds with no space, so it
                        // must be a numeric offset such as -0700 that the Z pattern accepts.
                        SimpleDateFormat sdf =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

                        Intent intent = createIntent(InviteFoundActivity.class);
                        intent.putExtra("com.miritec.ui.BACK_TITLE",
                            "Create Account");
                        intent.putExtra(
                            EXTRA_EMAILORID, login);

                        try {
                            // A parse failure is logged and the invite screen still opens, just
                            // without EXTRA_INVITE_DATE.
                            Date date =
                                sdf.parse(inviteDate + inviteZone);

                            intent.putExtra(
                                EXTRA_INVITE_DATE,
                                date);
                        } catch (ParseException e) {
                            Log.e(LOG_TAG,
                                "Could not resolve invite date",
                                e);
                        }

                        // Empty names are left out so the next screen finds no extra at all rather
                        // than a blank string.
                        if (!TextUtils.isEmpty(firstName)) {
                            intent.putExtra(
                                EXTRA_FIRST_NAME,
                                firstName);
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            intent.putExtra(
                                EXTRA_LAST_NAME,
                                lastName);
                        }
                        if (!TextUtils.isEmpty(adminFirstName)) {
                            intent.putExtra(EXTRA_ADMIN_FIRST_NAME,
                                adminFirstName);
                        }
                        if (!TextUtils.isEmpty(adminLastName)) {
                            intent.putExtra(EXTRA_ADMIN_LAST_NAME,
                                adminLastName);
                        }
                        startActivityForResult(intent, 100);

                    } else if (state == 3) {
                        // Create an account but ask for more information
                        Intent intent =
                            createIntent(CreateAccountActivity.class);
                        intent.putExtra(EXTRA_EMAILORID, login);

                        // Lookup the email
                        Uri uri =
                            Uri.withAppendedPath(
                                ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                                Uri.encode(login));
                        // Looks up device contacts by email, with the login escaped by Uri.encode
                        // so characters like @ stay within one path segment. Only the first
                        // matching row's contact id is used.
                        Cursor cursor =
                            getContentResolver().query(
                                uri,
                                new String[] {
                                        ContactsContract.Data.CONTACT_ID,
                                        ContactsContract.CommonDataKinds.Email.DATA
                                },
                                null,
                                null,
                                null);
                        // With no matching contact the account screen still opens, carrying only
                        // EXTRA_EMAILORID.
                        if (cursor.moveToNext()) {
                            // Get the contact id
                            String id = cursor.getString(0);

                            // Get the name from the id
                            String name = null;
                            // Selects that contact's structured-name row; the contact id and the
                            // name MIME type are bound as arguments, not pasted into the SQL.
                            String selection =
                                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
                                        + " = ? AND "
                                        + ContactsContract.Data.MIMETYPE
                                        + " = ?";
                            // Projection order is display name, family name, given name, which is
                            // why index 2 is read as first and index 1 as last below.
                            Cursor nameCursor =
                                getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    new String[] {
                                            ContactsContract.Contacts.Data.DATA1, // full
                                                                                  // name
                                            ContactsContract.Contacts.Data.DATA3, // last
                                                                                  // name
                                            ContactsContract.Contacts.Data.DATA2, // first
                                                                                  // name
                                    },
                                    selection,
                                    new String[] {
                                            id,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                    },
                                    null);
                            if (nameCursor.moveToNext()) {
                                name = nameCursor.getString(0);
                                String first = nameCursor.getString(2);
                                String last = nameCursor.getString(1);
                                // Name is valid, try to get first and last
                                // names
                                if (TextUtils.isEmpty(first)
                                    && TextUtils.isEmpty(last)
                                    && !TextUtils.isEmpty(name)) {
                                    // When the contact has only a display name, it is split at the
                                    // last space: "A B C" gives first "A B" and last "C". A name
                                    // without an inner space, such as "A", becomes the first name
                                    // alone. Trimming first stops a trailing space from producing
                                    // an empty last name.
                                    name = name.trim();
                                    int pos = name.lastIndexOf(' ');
                                    if (pos > 0 && pos < name.length() - 1) {
                                        first = name.substring(0, pos);
                                        last = name.substring(pos + 1);
                                    } else {
                                        first = name;
                                    }
                                }
                                if (!TextUtils.isEmpty(first)) {
                                    intent.putExtra(
                                        EXTRA_FIRST_NAME,
                                        first);
                                }
                                if (!TextUtils.isEmpty(last)) {
                                    intent.putExtra(
                                        EXTRA_LAST_NAME,
                                        last);
                                }
                            }
                            nameCursor.close();
                            // Get the photo
                            Uri photoUri =
                                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
                            // Returns null when the contact has no photo, in which case no PHOTO
                            // extra is set.
                            InputStream is =
                                ContactsContract.Contacts.openContactPhotoInputStream(
                                    getContentResolver(),
                                    photoUri);
                            if (is != null) {
                                // The decoded Bitmap travels in the intent as a Parcelable extra.
                                Bitmap bitmap =
                                    FileProvider.loadBitmap(is, null);
                                intent.putExtra(
                                    "com.miritec.ui.PHOTO",
                                    bitmap);
                            }
                            // The matched contact id is passed along whether or not a name, photo
                            // or phone was found.
                            intent.putExtra(
                                "com.miritec.ui.CONTRACT_ID", id);

                            // Get the mobile phone number
                            selection =
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = ? AND "
                                        + ContactsContract.Data.MIMETYPE
                                        + " = ?"
                                        + " AND "
                                        + ContactsContract.CommonDataKinds.Phone.TYPE
                                        + " = ?";

                            // Get the number
                            String number = null;
                            // Only a number whose type is mobile is taken, and only from the first
                            // such row.
                            Cursor phoneCursor =
                                getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    new String[] {
                                        ContactsContract.CommonDataKinds.Phone.NUMBER
                                    },
                                    selection,
                                    new String[] {
                                            id,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                            Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),
                                    },
                                    null);
                            if (phoneCursor.moveToNext()) {
                                number = phoneCursor.getString(0);
                                intent.putExtra(
                                    "com.miritec.ui.PHONE",
                                    number);
                            }
                            phoneCursor.close();
                        }
                        // Closed whether or not a contact matched; the account screen opens in
                        // both cases.
                        cursor.close();
                        startActivityForResult(intent, 100);
                    }
                }
            } catch (JSONException e) {
                // Malformed or incomplete replies end here with no message to the user. The task
                // was already replaced when the dialog was dismissed above, so the user can try
                // again.
                Log.e(LOG_TAG, "Invalid response", e);
            }
        }
    }
}
