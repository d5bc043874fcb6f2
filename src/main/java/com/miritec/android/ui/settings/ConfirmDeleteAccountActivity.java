/*
 * Shows the reasons for leaving as radio buttons in a shuffled order with "Other" last, and a
 * delete button that removes the signed-in member, logs out and opens the login screen. The
 * service is bound in onStart and unbound in onStop. On connection it registers a pending
 * broadcast with the service for family updates, registers a receiver for that broadcast and reads
 * every family member; each update broadcast makes the receiver read them again. The pending
 * intent is cancelled and the receiver unregistered on stop or disconnect.
 */
package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Asks the user for a reason before the account is deleted.
 */
public class ConfirmDeleteAccountActivity extends BaseActivity implements ServiceConnection {
	/**
	 * Arrays.asList is backed by this array, so the shuffle in setupReasonOptions reorders the
	 * array itself.
	 */
	private String[] reasons = new String[] {
		"App drains the battery too quickly",
		"Locations are not accurate",
		"App does not update enough",
		"Prefer a different application",
		"This is a duplicate account"
	};
	
	FamilyPhotoCache avatarCache;
	RadioGroup reasonGroup;
	FeedbackHandler feedbackHandler;
	private UpdateReceiver updateReceiver;
    
	/**
	 * Standard Android activity creation method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState, R.layout.settings_confirm_delete_account);
        
		setupReasonOptions();
        
        updateReceiver = new UpdateReceiver(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent();
		intent.setAction(Life360Service.getServiceFullName(this));
		bindService(intent, this, BIND_AUTO_CREATE);
		Metrics.startFlurry(this);
		Metrics.event("settings-account-delete-feedback");
	}

	@Override
	protected void onStop() {
		// FLAG_NO_CREATE returns the existing pending intent or null, so nothing is created just
		// to be cancelled.
		PendingIntent updateIntent = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (updateIntent != null) {
			updateIntent.cancel();
		}
		unbindService(this);
		// No onServiceDisconnected follows an unbind, so the receiver is unregistered here.
		if (lifeInterface != null) unregisterReceiver(updateReceiver);
		lifeInterface = null;
		super.onStop();
		Metrics.stopFlurry(this);
	}
	
	/**
	 * Both callers get the same pending intent, as the action and request code 0 never change;
	 * only the flags differ.
	 */
	private PendingIntent createUpdateIntent(int flags) {
		Intent intent = new Intent("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		return PendingIntent.getBroadcast(this, 0, intent, flags);
	}
	
	@Override
	public void onServiceConnected() {
		avatarCache = new FamilyPhotoCache();
		try {
			// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this broadcast before
			// making a new one, so the service is given a fresh one on each connection.
			PendingIntent updateIntent = createUpdateIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			getService().addUpdateListener(updateIntent);
		}
		catch (RemoteException e) {
			Log.e("ConfirmDeleteAccountActivity", "Could not listener for updates", e);
		}
		
		// The receiver is registered on each connect and unregistered in onStop or
		// onServiceDisconnected, whichever comes first; these calls must stay paired or
		// unregisterReceiver throws.
		IntentFilter filter = new IntentFilter("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		registerReceiver(updateReceiver, filter);
		// Reads the family once at connect; the receiver repeats this on each update.
		populateMembers();
	}

	final void populateMembers() {
		try {
			FamilyMember member;
			// Each member id is looked up through the service; a RemoteException stops the loop
			// and is logged.
			for (String memberId : getService().getFamilyUserIDs()) {
				member = getService().getFamilyMember(memberId);
				Preference preference = new MemberPreference(this, this, member);
				preference.setKey(memberId);
				preference.setTitle(member.getFullName());
				preference.setLayoutResource(R.layout.preference_member);
				// Status 2 shows the invitation note; otherwise a positive last update time shows
				// "Last Updated:" plus the formatted age, skipped if that text is empty, and no
				// update time shows no_location.
				if (member.getStatus() == 2) {
					preference.setSummary("Waiting for invitation to be accepted");
				}
				else if (member.getLastLocationUpdate() > 0) {
					String displayTime = Utils.formatDateToAgoString(member.getLastLocationUpdate());
					if (!TextUtils.isEmpty(displayTime)) {
						preference.setSummary("Last Updated: " + displayTime);
					}
				}
				else {
		        	preference.setSummary(R.string.no_location);					
				}
				preference.setOnPreferenceClickListener(new MemberClickListener(this));		
			}
		}
		catch (RemoteException e) {
			Log.e("ConfirmDeleteAccountActivity", "Could not ge family information", e);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		PendingIntent updateIntent = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (updateIntent != null) {
			updateIntent.cancel();
		}
		// Uses the same lifeInterface test as onStop before unregistering the receiver.
		if (lifeInterface != null) unregisterReceiver(updateReceiver);
		super.onServiceDisconnected(name);
	}
	
	/**
	 * Dynamically set up the radio button group presenting reasons for account
	 * cancellation.
	 */
	private void setupReasonOptions() {
		List<String> reasonList = Arrays.asList(reasons);
		// Gives a new random order each time the screen is created; "Other" is added after the
		// loop, so it always comes last.
		Collections.shuffle(reasonList);
		reasonGroup = (RadioGroup)findViewById(R.id.cancelAccountRadioGroup);
		RadioButton btn;
		for (String str : reasonList) {
			btn = new RadioButton(this);
			btn.setText(str);
			reasonGroup.addView(btn);
		}
		btn = new RadioButton(this);
		btn.setText("Other");
		reasonGroup.addView(btn);
		findViewById(R.id.deleteAccountButton).setOnClickListener(new DeleteClickListener(this));
	}

	/** Only a field holds this type. */
	static class FeedbackHandler {
	}

	/** One member's row; the screen shows the family through it. */
	static class MemberPreference extends Preference {
		MemberPreference(Context context, ConfirmDeleteAccountActivity activity, FamilyMember member) {
			super(context);
		}
	}

	static class MemberClickListener implements Preference.OnPreferenceClickListener {
		MemberClickListener(ConfirmDeleteAccountActivity activity) {
		}

		public boolean onPreferenceClick(Preference preference) {
			return false;
		}
	}

	/** Builds the member rows again when the service reports a family update. */
	static class UpdateReceiver extends BroadcastReceiver {
		private final ConfirmDeleteAccountActivity activity;

		UpdateReceiver(ConfirmDeleteAccountActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, so the family is read and the rows built there.
			activity.populateMembers();
		}
	}

	/**
	 * Deletes the signed-in member, then logs out and opens the login screen, as deleting oneself
	 * from the member settings does.
	 */
	static class DeleteClickListener implements View.OnClickListener {
		private final ConfirmDeleteAccountActivity activity;

		DeleteClickListener(ConfirmDeleteAccountActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			new DeleteTask(activity).execute();
		}
	}

	private static class DeleteTask extends AsyncTask<Void, Void, Exception> {
		private final ConfirmDeleteAccountActivity activity;

		DeleteTask(ConfirmDeleteAccountActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// The active member's id is read and that member deleted through the service, off
				// the main thread; any exception is returned for onPostExecute.
				activity.getService().deleteFamilyMember(activity.getService().getActiveFamilyMemberID());
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			// On failure the message, or server_fail when it has none, is shown and the user stays
			// on this screen.
			if (e != null) {
				String errMsg = e.getMessage();
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = activity.getString(R.string.server_fail);
				}
				Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// A failed logout is only logged; the login screen still opens and this screen
				// closes.
				activity.getService().logout();
			} catch (RemoteException ex) {
				Log.e("ConfirmDeleteAccountActivity", "Could not log out", ex);
			}
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
		}
	}
}
