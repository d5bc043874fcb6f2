/*
 * Collects a family member's name, email and phone. It then runs a background task that adds the
 * member, or saves edits when the intent carries a user id, and moves on to the next step. The
 * name field autocompletes from visible contacts that have a phone number, and picking one fills
 * the email and phone fields only where they are still empty. An optional avatar goes through a
 * pick-then-crop round trip in onActivityResult and is uploaded by the task. The activity's own
 * intent is shared state: the task writes the entered values and the new user id into its extras,
 * and later screens send an edited email or phone back in their result data.
 */
package com.miritec.android.ui.family;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.alerts.AlertDialog;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddFamilyActivity extends BaseFamilyMemberActivity {

	private static final String LOG_TAG = "AddFamilyActivity";
	private AutoCompleteTextView mFullName;
	private EditText mEmail;
	private EditText mPhone;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the pick, crop and
	 * next-step results apart by these values, so they must stay distinct.
	 */
	private static final int MSG_SELECT_PICTURE = 101;
	private static final int CROP_PICTURE = 102;
	private static final int NEXT_SCREEN = 103;
	/**
	 * Cropped avatar waiting to be uploaded; the task clears it only after uploadPhoto returns, so
	 * after a failed upload the next save tries the photo again.
	 */
	private Bitmap mPicture;
	/**
	 * An AsyncTask can run only once, so onPostExecute replaces this with a fresh task, and the
	 * click handler starts it only while it is still PENDING, which keeps a second tap from
	 * submitting twice while a save runs.
	 */
	private AddMemberTask memberTask;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.add_family);

		setTitle(R.string.add_family);

		initUI();

		// set back nav title to Add Family Member
		if (TextUtils.isEmpty(getIntent().getStringExtra("com.miritec.ui.BACK_TITLE"))) {
			setBackTitle("Add Family Member");
		}

		memberTask = new AddMemberTask();

		// The watcher formats digits as they are typed; the click handler strips that formatting
		// out again before submitting.
		mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mPhone.setText(getPhone());

		Button next = (Button) findViewById(R.id.btn_continue);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (memberTask.getStatus() == AsyncTask.Status.PENDING) {
					String email = mEmail.getText().toString();
					// Check to make sure the user at least entered an email
					if (TextUtils.isEmpty(email)) {
						AlertDialog dialog = new AlertDialog(
								AddFamilyActivity.this,
								"You didn't enter an email.");
						dialog.show();
					} else {
						StringBuilder phone = new StringBuilder(
								mPhone.getText().toString());
						// Walking backwards lets deleteCharAt remove a character without shifting
						// the ones still to be checked; for example "(555) 123-4567" becomes
						// "5551234567", and a field with no digits gives an empty string.
						for (int i = phone.length() - 1; i >= 0; i--) {
							if (!Character.isDigit(phone.charAt(i))) {
								phone.deleteCharAt(i);
							}
						}
						// doInBackground reads name, email and phone as params 0, 1 and 2, so this
						// order must match.
						memberTask.execute(new String[] {
								mFullName.getText().toString()
										.trim(), email.trim(),
								phone.toString() });
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set again on every resume because the avatar listener removes itself when it opens the
		// chooser; coming back from the chooser or the crop screen makes the avatar tappable
		// again.
		OnClickListener imageListener = new SelectImageListener();

		View viewProfile = findViewById(R.id.img_avatar);
		viewProfile.setOnClickListener(imageListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the service is already available on start, the connected hook runs here directly,
		// so the email prefill also happens on a restart.
		if (getService() != null) {
			onServiceConnected();
		}
	}

	@Override
	public void onServiceConnected() {
		String uid = getIntent().getStringExtra("com.miritec.ui.USER_ID");
		// The email is prefilled from the stored member only when editing an existing member, and
		// only into an empty field, so an email edited before a return to this screen stays.
		if (!TextUtils.isEmpty(uid)) {
			try {
				FamilyMember mem = lifeInterface.getFamilyMember(uid);
				// A member just added is not known here until the family is synced again.
				String email = mem == null ? null : mem.getEmail();
				if (!TextUtils.isEmpty(email) && mEmail.length() == 0) {
					EditText emailEdit = (EditText) findViewById(R.id.edit_email);
					emailEdit.setText(email);
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not get new user data", e);
			}
			Metrics.event("AddFamilyMember", true);
		}
	}

	public void initUI() {

		mFullName = (AutoCompleteTextView) findViewById(R.id.edit_fullname);
		mFullName.setText(getFullName());
		mEmail = (EditText) findViewById(R.id.edit_email);
		mEmail.setText(getFamilyMemberEmail());
		mPhone = (EditText) findViewById(R.id.edit_phone);

		// This unfiltered cursor over all contacts is only the adapter's starting data; typing
		// replaces it through the filter query provider set below.
		Cursor contactsProvider = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		mAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, contactsProvider,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME },
				new int[] { android.R.id.text1 }) {

			// Bolds the typed text where it begins the name, or where it follows a space, by
			// inserting HTML tags that Html.fromHtml renders. For example, typed "Jo" and the name
			// "John Smith" give "<b>Jo</b>hn Smith". The indexOf matches here are case-sensitive.
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView textView = ((TextView) view);
				int colIndex = cursor
						.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
				StringBuilder builder = new StringBuilder(
						cursor.getString(colIndex));
				String text = mFullName.getText().toString().trim();

				int start = builder.indexOf(text);
				if (start == 0) {
					builder.insert(text.length(), "</b>");
					builder.insert(0, "<b>");
				}

				start = builder.indexOf(" " + text);
				if (start != -1) {
					builder.insert(text.length() + start, "</b>");
					builder.insert(start, "<b>");
				}
				textView.setText(Html.fromHtml(builder.toString()));

			}

			// Puts the display name, rather than the cursor's default string, into the text field
			// when a suggestion is chosen.
			@Override
			public CharSequence convertToString(Cursor cursor) {
				int index = cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
				return cursor.getString(index);
			}
		};

		// A chosen suggestion passes its contact row id to the listener, which fills email and
		// phone from that contact.
		mFullName.setOnItemClickListener(mOnSelectMember);
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				String text = mFullName.getText().toString().trim();
				// match names starting with the text or with a word starting with it
				String selection = "(" + ContactsContract.Contacts.DISPLAY_NAME
						+ " like ? OR "
						+ ContactsContract.Contacts.DISPLAY_NAME + " like ?) AND "
						+ ContactsContract.Contacts.IN_VISIBLE_GROUP
						+ " = 1 AND "
						+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
				// The constraint argument is ignored and the trimmed field text is used instead.
				// With "Jo", the pattern "Jo%" matches "John Smith" and "% Jo%" matches "Mary
				// Jones".
				return getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null, selection,
						new String[] { text + "%", "% " + text + "%" }, null);
			}
		});
		mFullName.setAdapter(mAdapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK from the next step ends this screen with OK as well. Any other result may carry an
		// email or phone edited further on; these are copied into the fields so a retry submits
		// them.
		if (requestCode == NEXT_SCREEN) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
				Metrics.endEvent("AddFamilyMember");
			} else if (data != null) {
				String email = data.getStringExtra("com.miritec.ui.EMAIL");
				if (!TextUtils.isEmpty(email)) {
					EditText editText = (EditText) findViewById(R.id.edit_email);
					editText.setText(email);
				}
				String phoneNumber = data.getStringExtra("com.miritec.ui.PHONE_NUMBER");
				if (!TextUtils.isEmpty(phoneNumber)) {
					EditText editText = (EditText) findViewById(R.id.edit_phone);
					editText.setText(phoneNumber);
				}
			}
		} else if (resultCode == RESULT_OK) {
			// The picked image goes to the crop screen, and only the cropped bitmap from that
			// second round trip becomes the avatar.
			if (requestCode == MSG_SELECT_PICTURE) {
				Intent zoom = new Intent(getApplicationContext(),
						ZoomCropActivity.class);
				zoom.setData(data.getData());
				startActivityForResult(zoom, CROP_PICTURE);
			} else if (requestCode == CROP_PICTURE) {
				// The bitmap is kept for the task to upload, and it is shown at once through
				// RoundRectDrawable; a null extra leaves the current avatar as it is.
				mPicture = data.getParcelableExtra("img_profile");

				if (mPicture != null) {
					BitmapDrawable bitDraw = new BitmapDrawable(mPicture);
					RoundRectDrawable roundDraw = new RoundRectDrawable(
							bitDraw, 13.0f);
					ImageView avatarView = (ImageView) findViewById(R.id.img_avatar);
					avatarView.setImageDrawable(roundDraw);
				}
			}
		}
	}
	
    /**
     * Given the id passed to onItemClick, which is the contact's _ID as the cursor adapter reports
     * it, this fills email and then phone, leaving alone any field the user has already filled.
     */
    private OnItemClickListener mOnSelectMember = new OnItemClickListener() {
    	// Returns the data column of the first matching email row, or null when no row matches;
    	// the cursor is closed before returning.
    	private String getEmail(String selection) {
			String email = null;
			Cursor emails = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, selection, null, null);
			if (emails.moveToNext()) {
				email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
			emails.close();
    		return email;
    	}
    	
		private void setEmail2View(long id) {
			// first, check if there is email in views
			if (mEmail.length() > 0) return;
			
			// first, get email marked as primary
			String selection = String.format("%s = %d and %s <> %d", ContactsContract.CommonDataKinds.Email.CONTACT_ID,
					id, ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 0);
			// %d writes the contact id into the selection as a plain number, and IS_PRIMARY <> 0
			// keeps only the address marked as primary.
			String email = getEmail(selection);
			if (!TextUtils.isEmpty(email)) {
				mEmail.setText(email);
				return;
			}
			
			// second, just get first email
			selection = String.format("%s = %d", ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
			email = getEmail(selection);
			if (!TextUtils.isEmpty(email)) {
				mEmail.setText(email);
			}
		}
		
    	// Same pattern as getEmail, for the first matching phone row's number.
    	private String getPhone(String selection) {
    		String phone = null;
			Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null, selection, null, null);
			if (phones.moveToNext()) {
				phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
			}
			phones.close();
    		return phone;
    	}
    	
		private void setPhone2View(long id) {
			// first, check filed already
			if (mPhone.length() > 0) return;

			// first, get any mobile phone marked as primary
			String selection = String.format("%s = %d and %s <> %d and %s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					id, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 0,
					ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			String phone = getPhone(selection);
			// This first step tests only for null, unlike the later ones, so a primary mobile row
			// with an empty number ends the search here.
			if (phone != null) {
				mPhone.setText(phone);
				return;
			}
			
			// second, get any mobile phone
			selection = String.format("%s = %d and %s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					id, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			phone = getPhone(selection);
			if (!TextUtils.isEmpty(phone)) {
				mPhone.setText(phone);
				return;
			}
			
			// third, just get first phone
			selection = String.format("%s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			phone = getPhone(selection);
			if (!TextUtils.isEmpty(phone)) {
				mPhone.setText(phone);
			}
		}
		
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
        		long id) {
        	// Email comes before phone, and each call returns early if its field already has text.
        	setEmail2View(id);
        	setPhone2View(id);
        	
    		Metrics.event("AddFamilyMember-ContactsAutocomplete");
        }
    };

	/**
	 * Runs the add or the save off the UI thread and returns the exception it caught, or null;
	 * onPostExecute picks the next screen from that result and from the member it fetched.
	 */
	private class AddMemberTask extends AsyncTask<String, Void, Exception> {
		private ProgressDialog progressAlert;
		private FamilyMember mem;
		private String email;
		private String phone;
		private String inviteName;
		private String adminFirstName;
		private String adminFullName;
		private boolean showMergeConfirm;
		private String uid;

		@Override
		protected void onPreExecute() {
			// Read on the UI thread before doInBackground runs: null means add a new member, and
			// any other value means edit that member.
			uid = getIntent().getStringExtra("com.miritec.ui.USER_ID");
			Log.i("ADD_MEMBER", "onPreExecute");
			progressAlert = new ProgressDialog(AddFamilyActivity.this);
			if (uid == null) {
				progressAlert.setMessage("Adding family member...");
			} else {
				progressAlert.setMessage("Saving family member...");
			}
			progressAlert.show();
		}

		@Override
		protected Exception doInBackground(String... params) {
			Exception error = null;
			String fullName = params[0];
			String email = params[1];
			String phone = params[2];
			// The entered values are written to this activity's intent before any network call, so
			// they stay there even when the save fails.
			getIntent().putExtra("com.miritec.ui.FULL_NAME", fullName);
			getIntent().putExtra("com.miritec.ui.EMAIL", email);
			getIntent().putExtra("com.miritec.ui.PHONE_NUMBER", phone);

			try {
				if (uid == null) {
					uid = lifeInterface.sendAddMember(fullName, email, phone);
					// Kept at once, so a retry after a failure below edits this member instead of
					// adding it again.
					getIntent().putExtra("com.miritec.ui.USER_ID", uid);
					try {
						// Looks up the account for the invited email. Its first name and the admin
						// names feed the next screen, and any login type other than 3 routes to
						// the merge confirmation.
						final JSONObject checkLogin = SignIn.checkLogin(
								AddFamilyActivity.this, email);
						inviteName = checkLogin.optString("FirstName");
						adminFirstName = checkLogin.optString("AdminFirstName");
						// adminFullName first holds the admin's last name and then becomes "first
						// last", or just the first name when no last name comes back, since
						// optString returns an empty string for a missing key.
						adminFullName = checkLogin.optString("AdminLastName");
						if (TextUtils.isEmpty(adminFullName)) {
							adminFullName = adminFirstName;
						} else {
							adminFullName = adminFirstName + " "
									+ adminFullName;
						}
						showMergeConfirm = (SignIn.getLoginType(checkLogin) != 3);
					} catch (Exception e) {
						error = e;
						Log.e(LOG_TAG, "Failed to send invite", e);
						// Returning here skips the photo upload and the sync, but the member
						// already exists and its id is already on the intent.
						return error;
					}
				} else {
					Map<String, String> args = new HashMap<String, String>();
					args.put("name", fullName);
					args.put("email", email);
					args.put("phone", phone);
					lifeInterface.editFamilyMemberValues(uid, args);
				}
				// A photo write failure is only logged, so the member save still completes.
				try {
					if (mPicture != null) {
						File profile = FileProvider.getPhotoFile(getApplicationContext(), uid);
						Uri imgUri = FileProvider.writeBmpToFile(getApplicationContext(),
								mPicture, profile);
						lifeInterface.uploadPhoto(uid, imgUri);
						mPicture = null;
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "Upload image", e);
				}
				// Syncing before the lookup lets getFamilyMember find a member that was just
				// added; a null result still makes onPostExecute show an error even though nothing
				// threw.
				lifeInterface.syncAndWait();
				mem = lifeInterface.getFamilyMember(uid);
				// These fields are set only after every step above has succeeded.
				this.phone = phone;
				this.email = email;
			} catch (Exception e) {
				error = e;
				Log.e(LOG_TAG, "lifeInterface.sendAddMember", e);
			}
			return error;
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (progressAlert.isShowing())
				progressAlert.dismiss();

			String firstName = mem == null ? null : mem.getFirstName();
			// Success needs both no error and a fetched member that has a first name.
			if (error == null && firstName != null) {
				Intent intent = getIntent();
				intent.putExtra("com.miritec.ui.USER_ID", uid);
				intent.putExtra("com.miritec.ui.FIRST_NAME", firstName);
				if (!TextUtils.isEmpty(email)) {
					intent.putExtra("com.miritec.ui.EMAIL", email);
				}
				if (!TextUtils.isEmpty(phone)) {
					intent.putExtra("com.miritec.ui.PHONE_NUMBER", phone);
				}

				// The next screen is either the merge confirmation, which gets the admin names, or
				// the phone type choice; both report back under NEXT_SCREEN.
				if (showMergeConfirm) {
					intent = createIntent(PartOfFamilyActivity.class);
					intent.putExtra("com.miritec.ui.ADMIN_FIRST", adminFirstName);
					intent.putExtra("com.miritec.ui.ADMIN_FULL_NAME", adminFullName);
				} else {
					intent = createIntent(ChoosePhoneActivity.class);
				}

				startActivityForResult(intent, NEXT_SCREEN);
			} else {
				// When there is no error but no member was found, there is no message either, so
				// the generic server failure text is shown.
				String message = error == null ? null : error.getMessage();

				if (TextUtils.isEmpty(message)) {
					message = getString(R.string.server_fail);
				}

				Toast toast = Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_LONG);
				toast.show();

			}
			// Replaced after both success and failure so the Continue button can start a new run.
			memberTask = new AddMemberTask();
		}
	}

	/**
	 * Opens a chooser over gallery images; the pick comes back under MSG_SELECT_PICTURE.
	 */
	private class SelectImageListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			Intent photoIntent = Intent.createChooser(intent,
					"Select Profile Picture");
			startActivityForResult(photoIntent, MSG_SELECT_PICTURE);

			com.miritec.android.utils.Log.v("ProfileActivity",
					"starting photo chooser");

			// Disable this button while waiting for photo
			View viewProfile = findViewById(R.id.img_avatar);
			viewProfile.setOnClickListener(null);
		}
	}
}
