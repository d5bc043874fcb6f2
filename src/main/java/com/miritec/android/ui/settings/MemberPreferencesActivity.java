/*
 * Displays one family member's name, avatar, admin badge, phone and email, and offers edit and
 * delete from the options menu. updateUI reads the member from getFamilyMember and fills the
 * views; it runs on create and again after the edit screen returns. Delete asks for confirmation,
 * then DeleteMemberTask removes the member and syncs through the service in the background. On
 * failure it shows an error toast; on success it logs out if the deleted member was the active one
 * and closes the screen.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class MemberPreferencesActivity extends BaseFamilyMemberActivity {

	private static final String LOG_TAG = "MemberPreferencesActivity";
	/**
	 * Request code for the edit screen; onActivityResult does not check it and redraws for any
	 * result.
	 */
	private static final int EDIT = 1;
	private String userId;
	private DeleteMemberTask deleteMemberTask;
	private FamilyPhotoCache photoCache;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.member_view);
        updateUI();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the edit screen returns a member under the shared key, it is copied into this
		// activity's own intent before the redraw; without such data the screen is redrawn from
		// what it already had.
		if (data != null && data.hasExtra("com.miritec.ui.FAMILY_MEMBER")) {
			getIntent().putExtra("com.miritec.ui.FAMILY_MEMBER", 
				(Parcelable) data.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER"));
		}
		updateUI();
	}
	
	private void updateUI() {
		FamilyMember member = this.getFamilyMember();
		
		// Kept in a field because the delete dialog and DeleteMemberTask use it after this method
		// returns.
		userId = member.uid;
		
		TextView textView = (TextView)findViewById(R.id.txt_name);
		textView.setText(member.getFullName());
		
		photoCache = new FamilyPhotoCache();
		ImageView imageAvatar = (ImageView)findViewById(R.id.img_avatar);
		// If no cached photo exists, the avatar view keeps whatever image it already shows.
		Bitmap bmp = photoCache.getFamilyPhoto(this, member.uid);
		if (bmp != null) {
			imageAvatar.setImageBitmap(bmp);
		}
		
		if (member.isAdmin) {
			findViewById(R.id.txt_admin).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.txt_admin).setVisibility(View.GONE);
		}
		
		textView = (TextView)findViewById(R.id.txt_phone);
		// An empty or null phone, like an empty email below, shows "Unknown"; otherwise the number
		// is formatted by PhoneNumberUtils.
		if (TextUtils.isEmpty(member.phoneNumber)) {
			textView.setText("Unknown");
		} else {
			textView.setText(PhoneNumberUtils.formatNumber(member.phoneNumber));
		}
		
		textView = (TextView)findViewById(R.id.txt_email_label);
		// The label tells whether the email is the login address or only a contact address.
		if (member.isEmailLogin) {
			textView.setText("Login Email");
		} else {
			textView.setText("Contact Email");
		}
		
		textView = (TextView)findViewById(R.id.txt_email);
		if (TextUtils.isEmpty(member.getEmail())) {
			textView.setText("Unknown");
		} else {
			textView.setText(member.getEmail());
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_member, menu);
		
		// Delete runs only after the confirmation dialog; the metrics event is logged when the
		// dialog opens, not when deletion is confirmed.
		menu.findItem(R.id.btn_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MemberPreferencesActivity.this);
				builder.setTitle("Are you sure?");
				builder.setMessage("This member will be deleted.");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteMemberTask = new DeleteMemberTask();
						deleteMemberTask.execute(userId);
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
				Metrics.event("MemberSettingsMenu-Delete");
				return true;
			}
		});
		menu.findItem(R.id.btn_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Started for a result with EDIT so that onActivityResult picks up the changed
				// member.
				Intent intent = createIntent(EditFamilyMemberActivity.class);
				startActivityForResult(intent, EDIT);
				Metrics.event("MemberSettingsMenu-Edit");
				return true;
			}
		});
		return true;
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Metrics.event("MemberSettingsMenu");
		return super.onPrepareOptionsMenu(menu);
	}
    
    private class DeleteMemberTask extends AsyncTask<String, Void, Exception> {
		private ProgressDialog progressAlert;
		
		@Override
		protected void onPreExecute() {
			progressAlert = new ProgressDialog(MemberPreferencesActivity.this);
			progressAlert.setMessage("Deleting family member...");
			progressAlert.show();
		}
		
		@Override
		protected Exception doInBackground(String... userIds) {
			Exception e = null;
			String uid = userIds[0];
			try {
				// Delete and then sync run in order on a worker thread; an exception from either
				// is returned rather than thrown.
				getService().deleteFamilyMember(uid);
				getService().sync();
			} catch (Exception ex) {
				e = ex;
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			if (progressAlert.isShowing()) {
				progressAlert.dismiss();
			}
			// A failure keeps the screen open with a toast; a success closes it.
			if (result != null) {
				String errMsg = result.getMessage();
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.server_fail);
				}
				Toast toast = Toast.makeText(MemberPreferencesActivity.this, errMsg, Toast.LENGTH_LONG);
				toast.show();
			} else {
				try {
					// Deleting the member who is currently active also logs out; if that check
					// fails it is only logged and the screen still closes.
					if (userId.equals(getService().getActiveFamilyMemberID())) {
						getService().logout();
					}
				} catch (RemoteException e) {
					Log.e(LOG_TAG,"Could not log out currently active user",e);
				}
				MemberPreferencesActivity.this.finish();
			}
		}
	}
}
