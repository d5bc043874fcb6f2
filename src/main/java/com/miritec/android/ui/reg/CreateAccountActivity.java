/*
 * Runs the account form of registration. onCreate fills the fields from intent extras and the
 * device. The avatar opens an image chooser whose pick goes through ZoomCropActivity, and the
 * cropped bitmap is kept for upload. Continue checks email and password, then runs
 * CreateAccountTask off the UI thread. The task creates the account, or edits it if a user id is
 * already in the intent, uploads a photo and collects suggested family contacts. With suggestions
 * it opens SuggestFamilyActivity, whose OK result closes this screen; without them it goes
 * straight to MainActivity. A task object runs only once, so a new one is built after every
 * attempt.
 */
package com.miritec.android.ui.reg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateAccountActivity extends BaseActivity {


    /**
     * Intent keys read by onCreate and by the task. They reach SuggestFamilyActivity along with
     * the other extras. EXTRA_CONTACT_ID holds a contacts id, and when present the photo of that
     * contact is uploaded in place of any picked picture.
     */
    public static final String EXTRA_CONTACT_ID = "com.miritec.ui.CONTRACT_ID";
    public static final String EXTRA_FIRST_NAME = "com.miritec.ui.FIRST_NAME";
    public static final String EXTRA_LAST_NAME = "com.miritec.ui.LAST_NAME";
    public static final String EXTRA_PHONE = "com.miritec.ui.PHONE";
    public static final String EXTRA_PHOTO = "com.miritec.ui.PHOTO";


    private static final String LOG_TAG = "CreateAccountActivity";
    /**
     * Request codes for the image chooser and the crop screen. They differ from the 100 used for
     * SuggestFamilyActivity, which onActivityResult handles in its fallback branch.
     */
    private static final int MSG_SELECT_PICTURE = 101;
    private static final int CROP_PICTURE = 102;

    /**
     * Replaced after each run because an AsyncTask can execute only once. ContinueListener starts
     * it only while it is still PENDING.
     */
    private CreateAccountTask accountTask;
    /**
     * Cropped avatar bitmap from the CROP_PICTURE result. doInBackground uploads it when no
     * contact id is given and clears it afterwards, so a later retry does not send it again.
     */
    private Bitmap mPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.reg_create_account);
		setTitle(R.string.reg_create);

        EditText editLogin = (EditText)findViewById(R.id.edit_email);
        // The email comes from the same extra that the invite screens read.
        CharSequence email = getIntent().getCharSequenceExtra("com.miritec.ui.EMAIL_OR_ID");
        editLogin.setText(email);

        ImageView imageview = (ImageView) findViewById(R.id.img_avatar);
        imageview.setImageResource(R.drawable.member_photo);

        View view = findViewById(R.id.btn_back);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        CheckBox checkbox = (CheckBox) findViewById(R.id.chk_show_password);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	// Toggling swaps the password field between visible and masked text; both input types
        	// keep TYPE_CLASS_TEXT.
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		EditText editText = (EditText) findViewById(R.id.edit_password);
        		if (isChecked) {
            		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        		} else {
        			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        		}
        	}
        });

        if(getIntent().hasExtra(EXTRA_FIRST_NAME)){
            EditText firstNameWidget = (EditText)findViewById(R.id.edit_first_name);
            String firstName = getIntent().getStringExtra(EXTRA_FIRST_NAME);
            firstNameWidget.setText(firstName);
        }
        if(getIntent().hasExtra(EXTRA_LAST_NAME)){
            EditText lastNameWidget = (EditText)findViewById(R.id.edit_last_name);
            String lastName = getIntent().getStringExtra(EXTRA_LAST_NAME);
            lastNameWidget.setText(lastName);
        }
        EditText phoneWidget = (EditText)findViewById(R.id.edit_phone);
        // The formatter is attached before either setText below, so a prefilled number is
        // formatted the same way as a typed one.
        phoneWidget.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // An explicit phone extra wins. Otherwise the device's line number is used, and a null or
        // empty result leaves the field blank.
        if(getIntent().hasExtra(EXTRA_PHONE)){
            String phone = getIntent().getStringExtra(EXTRA_PHONE);
            phoneWidget.setText(phone);
        } else {
            TelephonyManager phoneMngr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String phone = phoneMngr.getLine1Number();
            if (!TextUtils.isEmpty(phone)) {
                phoneWidget.setText(phone);
            }
        }

        // Add photo info if available
        if (getIntent().hasExtra(EXTRA_PHOTO)) {
            // A photo passed in the intent replaces the default avatar set above. It is only
            // displayed and is not stored in mPicture, so the picked-picture upload path never
            // sends it.
            ImageView imgProfile = (ImageView)findViewById(R.id.img_avatar);
            imgProfile.setImageBitmap(getIntent().getParcelableExtra(EXTRA_PHOTO));
        }

        // Built here, but only started by ContinueListener, which onResume attaches.
        accountTask = new CreateAccountTask();

        findViewById(R.id.img_avatar).setOnClickListener(new SelectImageListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attached on every resume because ContinueListener clears it after submitting;
		// onPostExecute attaches it again.
		View view = findViewById(R.id.btn_continue);
		view.setOnClickListener(new ContinueListener());
	}

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.event("CreateAccount", true);
    }

    /**
     * Fills two parallel lists, where the same index means the same contact, in three passes. The
     * first takes contacts named like a relative, the second contacts whose family name matches
     * lastName, and the third contacts with phone or email rows ordered by how often they were
     * contacted. Each pass skips lookup keys already collected, empty names and contacts
     * isContactUsable rejects. It runs on the task's background thread.
     */
    private void findSuggestedMembers(String lastName, List<String> suggestionNames, List<String> suggestionIDs) {
        // Mom and Dad must match the whole display name, while the other titles match as prefixes
        // through the % wildcard. Only visible contacts that have a phone number qualify.
        String where = "(display_name LIKE 'Mom' OR display_name LIKE 'Dad' OR display_name LIKE 'Uncle%' " +
                "OR display_name LIKE 'Aunt%' OR display_name LIKE 'Grampa%' " +
                "OR display_name LIKE 'Grandma%') AND has_phone_number = 1 AND in_visible_group = 1";

        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String [] { "lookup", "display_name" }, where, null, null);

        if(c.moveToFirst()){
            do {

                String name = c.getString(1);
                String id = c.getString(0);
                if (suggestionIDs.contains(id))
                    continue;
                if(TextUtils.isEmpty(name))
                    continue;

                if(isContactUsable(id)) {
                    suggestionIDs.add(id);
                    suggestionNames.add(name);
                }

            } while (c.moveToNext());
        }
        c.close();

        // number of matches based on title ONLY
        int titleCount = suggestionIDs.size();
        // Stays 0 when no last name is given, so the metrics event then reports no surname
        // matches.
        int lastNameCount = 0;

        // look for suggestions by last name
        where = "mimetype = ? AND data3 like ?";
        // data3 is the StructuredName family-name column. lastName is bound as a LIKE pattern with
        // no wildcards, so it must match the whole family name, ignoring ASCII case under SQLite
        // LIKE.
        String[] args = {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, lastName};

        // The surname pass runs only for a non-empty last name; the args built above are otherwise
        // unused.
        if(!TextUtils.isEmpty(lastName)) {
            c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"lookup", CommonDataKinds.StructuredName.DISPLAY_NAME},
                where, args, null);

            String myName = getIntent().getStringExtra(EXTRA_FIRST_NAME);
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(1);
                    String id = c.getString(0);
                    if (suggestionIDs.contains(id))
                        continue;
                    if (TextUtils.isEmpty(name))
                        continue;
                    
                    // Skips any name containing the user's own first name, ignoring case. For
                    // example, the first name "ann" rejects both "Ann Lee" and "Joanne Lee".
                    if (!TextUtils.isEmpty(myName) && name.toLowerCase().contains(myName.toLowerCase())) {
                        // filter out exact matches on first name & last name too
                        continue;
                    }
                    if (isContactUsable(id)) {
                        suggestionIDs.add(id);
                        suggestionNames.add(name);
                    }
                } while (c.moveToNext());
            }
            c.close();
            // Example: 3 title matches and 5 ids after this pass give lastNameCount = 2.
            lastNameCount = suggestionIDs.size() - titleCount;
        }

        // finally arrage by frequent calls
        where = CommonDataKinds.Phone.MIMETYPE + " = ? OR " + CommonDataKinds.Email.MIMETYPE + " = ?";
        args = new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE };
        // One row comes back per phone or email entry, so a contact can appear several times; the
        // contains check keeps only its first, most-contacted row.
        c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { "lookup", CommonDataKinds.Phone.DISPLAY_NAME },
                where, args, ContactsContract.Contacts.TIMES_CONTACTED+" DESC");

        if (c.moveToFirst()) {
            do {
                // The limit of 10 applies only in this pass. If the first two passes already yield
                // 10 or more names, nothing is added here and the lists keep their larger size.
                if (suggestionNames.size() >= 10) // don't add too many names
                    break;

                String id = c.getString(0);
                if (suggestionIDs.contains(id))
                    continue;
                String name = c.getString(1);
                if (TextUtils.isEmpty(name)) // skip null or empty names
                    continue;

                if(isContactUsable(id)) {
                    suggestionIDs.add(id);
                    suggestionNames.add(name);
                }


            } while (c.moveToNext());
        }
        c.close();

        // Records how many suggestions came from titles and how many from surnames; the frequency
        // pass is not counted.
        Metrics.event("Recommender",
                "titles", titleCount,
                "surname", lastNameCount);

    }

    /**
     * A contact counts as usable when it has at least one data row under its lookup key.
     */
    private boolean isContactUsable(String lookupKey) {

        String where = ContactsContract.Data.LOOKUP_KEY + " = ?";

        // There is no mimetype filter, so a data row of any kind counts, even though the
        // projection names the email address column.
        Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ CommonDataKinds.Email.ADDRESS}, where, new String[]{ String.valueOf(lookupKey) }, null);

        boolean usable = (c.getCount() > 0);

        c.close();


        return usable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results leave the screen unchanged, but for the picker's click.
        if (resultCode == RESULT_OK) {
            if (requestCode == MSG_SELECT_PICTURE) {
                // The picked image's URI goes to the crop screen, whose result comes back as
                // CROP_PICTURE.
                Intent crop = new Intent(getApplicationContext(), ZoomCropActivity.class);
                crop.setData(intent.getData());
                startActivityForResult(crop, CROP_PICTURE);
                // The picker click is re-armed here, and below on a cancel, because
                // SelectImageListener clears it to stop a second chooser opening.
                findViewById(R.id.img_avatar).setOnClickListener(new SelectImageListener());
            } else if (requestCode == CROP_PICTURE) {
                // A missing bitmap in the crop result sets mPicture to null, dropping an earlier
                // crop while the old avatar stays on screen.
                mPicture = intent.getParcelableExtra("img_profile");
                if(mPicture != null) {
                    BitmapDrawable bitDraw = new BitmapDrawable(mPicture);
                    // Only the displayed avatar is rounded; mPicture keeps the plain bitmap used
                    // for upload.
                    RoundRectDrawable roundDraw = new RoundRectDrawable(bitDraw, 13.0f);
                    ImageView avatarView = (ImageView)findViewById(R.id.img_avatar);
                    avatarView.setImageDrawable(roundDraw);
                }
            }
            // any other request finished the registration further on
            else {
                // Request code 100 from SuggestFamilyActivity lands here, so its OK closes
                // registration with OK for this screen's caller.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == MSG_SELECT_PICTURE) {
            findViewById(R.id.img_avatar).setOnClickListener(new SelectImageListener());
        }
    }

    private class SelectImageListener implements View.OnClickListener {
        public void onClick(View view) {
            // Clearing the click listener below prevents stacking choosers; onActivityResult
            // re-arms it once the chooser returns.
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The chooser lists apps that can pick from external images, and its result returns to
            // onActivityResult as MSG_SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(intent, "Select Profile Picture"), MSG_SELECT_PICTURE);
            Log.v("ProfileActivity", "starting photo chooser");
            findViewById(R.id.img_avatar).setOnClickListener(null);
        }
    }

    /**
     * Takes six strings in the order ContinueListener passes them. The fields carry results from
     * doInBackground to onPostExecute.
     */
    private class CreateAccountTask extends AsyncTask<String, Void, Exception> {
        private String userId;
        private String firstName, lastName;

        private ProgressDialog progressAlert;
        private ArrayList<String> suggestionNames, suggestionIDs;

        @Override
        protected void onPreExecute() {
            // A user id stored by an earlier attempt changes the dialog text to saving.
            // doInBackground uses the same field to choose between creating and editing.
            userId = getIntent().getStringExtra("com.miritec.ui.USER_ID");

            progressAlert = new ProgressDialog(CreateAccountActivity.this);
            if (userId == null)
                progressAlert.setMessage("Creating account...");
            else
                progressAlert.setMessage("Saving account...");

            progressAlert.show();
        }

        @Override
        protected Exception doInBackground(String... setup) {
            String email = setup[0];
            String password = setup[1];
            firstName = setup[2];
            lastName = setup[3];
            String phone = setup[4];
            String contactId = setup[5];

            Map<String,String> params = new HashMap<String, String>();
            // Example: first "Ann" with last "" gives "Ann", and a null first name with last "Lee"
            // gives " Lee" with a leading space.
            String name = firstName == null ? "" : firstName;
            if (!TextUtils.isEmpty(lastName))
                name += " " +lastName;
            params.put("name", name);
            params.put("phone", phone);

            try {
                // When not authorized, the account is created and the new user id kept. When
                // authorized, the member is edited only if a user id is known; otherwise nothing
                // is sent. Any exception here ends the task early and reaches onPostExecute as the
                // result.
                if (!lifeInterface.isAuthorized()) {
                    userId = lifeInterface.sendCreate(email, password, params);
                } else if (userId != null) {
                    lifeInterface.editFamilyMemberValues(userId, params);
                }
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, "lifeInterface.sendCreate", e);
                return e;
            }

            // upload photo in the background too
            try {
                // Photo failures are only logged and do not make the attempt fail.
                if (!TextUtils.isEmpty(contactId)) {
                    // The dialog belongs to the UI thread, so its message change is posted there
                    // from this background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressAlert.setMessage("Uploading photo...");
                        }
                    });
                    lifeInterface.uploadContactPhoto(userId, contactId);
                } else if (mPicture != null){
                    File file = FileProvider.getPhotoFile(getApplicationContext(), userId);
                    Uri uri = FileProvider.writeBmpToFile(getApplicationContext(), mPicture, file);
                    lifeInterface.uploadPhoto(userId, uri);
                    mPicture = null;
                }
            } catch (IOException e) {
                android.util.Log.e(LOG_TAG, "Could not upload photo", e);
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, "Could not upload photo", e);
            }

            // Only reached when account creation or editing succeeded; a failed attempt leaves
            // both lists null, and onPostExecute reads them only on success.
            suggestionIDs = new ArrayList<String>();
            suggestionNames = new ArrayList<String>();
            findSuggestedMembers(lastName, suggestionNames, suggestionIDs);

            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (progressAlert.isShowing())
                progressAlert.dismiss();

            // keep the user id for a later attempt
            getIntent().putExtra("com.miritec.ui.USER_ID", userId);

            // A failure shows the exception's message, or server_fail when it has none, and leaves
            // the form open for another attempt.
            if (result != null) {
                String msg = result.getMessage();
                if (TextUtils.isEmpty(msg)) {
                    msg = getResources().getString(R.string.server_fail);
                }
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // The email and password are locked once the account exists, since a retry goes
                // through the edit path with the stored user id.
                findViewById(R.id.edit_email).setEnabled(false);
                findViewById(R.id.edit_password).setEnabled(false);

                if ((suggestionNames != null) && (suggestionNames.size() != 0)) {
                    Intent intent = createIntent(SuggestFamilyActivity.class);
                    // Forwards every current extra, including the stored USER_ID, and then
                    // overrides the names with the values actually submitted.
                    intent.putExtras(getIntent().getExtras());
                    intent.putExtra(EXTRA_FIRST_NAME, firstName);
                    intent.putExtra(EXTRA_LAST_NAME, lastName);
                    intent.putStringArrayListExtra("com.miritec.ui.SUGGEST_NAMES", suggestionNames);
                    intent.putStringArrayListExtra("com.miritec.ui.LOOKUP_IDS", suggestionIDs);
                    // The result returns to the fallback branch of onActivityResult, which
                    // finishes this screen on OK.
                    startActivityForResult(intent, 100);
                } else {
                    setResult(RESULT_OK);
                    finish();

                    Intent intent = createIntent(MainActivity.class);
                    startActivity(intent);

                    Metrics.endEvent("Login");
                }
            }
            // a fresh task so the form can be submitted again
            accountTask = new CreateAccountTask();
            // Attached again because ContinueListener cleared it when this run started.
            View view = findViewById(R.id.btn_continue);
            view.setOnClickListener(new ContinueListener());
        }
    }
    private class ContinueListener implements View.OnClickListener {
        public void onClick(View v) {
            // Clicks do nothing while a task is running or has finished; only a new PENDING task
            // can start.
            if (accountTask.getStatus() == AsyncTask.Status.PENDING) {

                String errMsg = null;

                EditText editLogin = (EditText)findViewById(R.id.edit_email);
                String email = editLogin.getText().toString();

                EditText editPassword = (EditText)findViewById(R.id.edit_password);
                String password = editPassword.getText().toString();

                EditText editFirstName = (EditText)findViewById(R.id.edit_first_name);
                String firstName = editFirstName.getText().toString();

                EditText editLastName = (EditText)findViewById(R.id.edit_last_name);
                String lastName = editLastName.getText().toString();

                EditText editPhone = (EditText)findViewById(R.id.edit_phone);
                String phone = editPhone.getText().toString();

                // Both checks run. If email and password are both empty, the email message wins
                // because it is assigned last, yet focus still moves to the password field. The
                // names and phone are not checked and may be empty.
                if (TextUtils.isEmpty(password)) {
                    errMsg = getResources().getString(R.string.err_passwd_noenter);
                    findViewById(R.id.edit_password).requestFocus();
                }
                if (TextUtils.isEmpty(email)) {
                    errMsg = getResources().getString(R.string.err_email_noenter);
                }
                if (errMsg != null) {
                	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CreateAccountActivity.this);
                    alertBuilder.setTitle("Could not create account");
                    alertBuilder.setMessage(errMsg);
                    alertBuilder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.show();
                } else {
                    // The argument order must match the indices doInBackground reads. The contact
                    // id extra may be null, which the photo step treats as absent.
                    accountTask.execute(email, password, firstName, lastName, phone,
                            getIntent().getStringExtra(EXTRA_CONTACT_ID));
                    // Clearing the listener blocks a second submit until onPostExecute attaches it
                    // again.
                    findViewById(R.id.btn_continue).setOnClickListener(null);
                    // Ends the metrics event that onStart begins.
                    Metrics.endEvent("CreateAccount");
                }
            }
        }
    }
}
