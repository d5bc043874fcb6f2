package com.miritec.android.ui.settings;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.StringRes;
import com.miritec.android.res.service.FamilyServiceIntents;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.AvatarCache;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;
import com.miritec.android.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Asks the user for a reason before the account is deleted.
 */
public class ConfirmDeleteAccountActivity extends BaseActivity implements ServiceConnection {
	private String[] reasons = new String[] {
		"App drains the battery too quickly",
		"Locations are not accurate",
		"App does not update enough",
		"Prefer a different application",
		"This is a duplicate account"
	};
	
	AvatarCache avatarCache;
	RadioGroup reasonGroup;
	FeedbackHandler feedbackHandler;
	private UpdateReceiver updateReceiver;
    
	/**
	 * Standard Android activity creation method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState, LayoutRes.settings_confirm_delete_account);
        
		setupReasonOptions();
        
        updateReceiver = new UpdateReceiver(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent();
		intent.setAction(FamilyServiceIntents.getAction(this));
		bindService(intent, this, BIND_AUTO_CREATE);
		Metrics.startFlurry(this);
		Metrics.event("settings-account-delete-feedback");
	}

	@Override
	protected void onStop() {
		// FLAG_NO_CREATE returns null when no matching broadcast intent is registered, so only an
		// existing one is cancelled.
		PendingIntent uri = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (uri != null) {
			uri.cancel();
		}
		unbindService(this);
		super.onStop();
		Metrics.stopFlurry(this);
	}
	
	private PendingIntent createUpdateIntent(int flags) {
		Intent intent = new Intent("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		PendingIntent uri = PendingIntent.getBroadcast(this, 0, intent, flags);
		return uri;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		avatarCache = new AvatarCache();
		try {
			// FLAG_CANCEL_CURRENT drops any earlier intent so the service is given a new one for
			// each connection.
			PendingIntent uri = createUpdateIntent(PendingIntent.FLAG_CANCEL_CURRENT);
			getFamilyService().registerUpdates(uri);
		}
		catch (RemoteException e) {
			Logger.error("ConfirmDeleteAccountActivity", "Could not listener for updates", e);
		}
		
		// The receiver is registered on each connect and unregistered in onServiceDisconnected;
		// these two calls must stay paired or unregisterReceiver throws.
		IntentFilter filter = new IntentFilter("com.miritec.ui.FAMILY_SETTINGS_UPDATE");
		registerReceiver(updateReceiver, filter);
		populateMembers();
	}

	/**
	 * Builds a MemberPreference for each member. Status 2 is shown as an invitation not yet
	 * accepted; a last-update time of zero or less shows no location.
	 */
	final void populateMembers() {
		try {
			FamilyMember member;
			for (String memberId : getFamilyService().getMemberIds()) {
				member = getFamilyService().getMember(memberId);
				Preference preference = new MemberPreference(this, this, member);
				preference.setKey(memberId);
				preference.setTitle(member.getFullName());
				preference.setLayoutResource(LayoutRes.preference_member);
				if (member.getStatus() == 2) {
					preference.setSummary("Waiting for invitation to be accepted");
				}
				else if (member.getLastLocationUpdate() > 0) {
					String displayTime = Utils.formatDateToAgoString(member.getLastLocationUpdate());
					// An empty formatted time leaves the summary unset instead of showing "Last
					// Updated: " with nothing after it.
					if (!TextUtils.isEmpty(displayTime)) {
						preference.setSummary("Last Updated: " + displayTime);
					}
				}
				else {
		        	preference.setSummary(StringRes.no_location);					
				}
				preference.setOnPreferenceClickListener(new MemberClickListener(this));		
			}
		}
		catch (RemoteException e) {
			Logger.error("ConfirmDeleteAccountActivity", "Could not ge family information", e);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		PendingIntent uri = createUpdateIntent(PendingIntent.FLAG_NO_CREATE);
		if (uri != null) {
			uri.cancel();
		}
		unregisterReceiver(updateReceiver);
		super.onServiceDisconnected(name);
	}
	
	/**
	 * Dynamically set up the radio button group presenting reasons for account
	 * cancellation.
	 */
	private void setupReasonOptions() {
		// Arrays.asList is backed by the array, so the shuffle reorders reasons itself; "Other" is
		// always added last, after the shuffled reasons.
		List<String> reasonList = Arrays.asList(reasons);
		Collections.shuffle(reasonList);
		reasonGroup = (RadioGroup)findViewById(IdRes.cancelAccountRadioGroup);
		RadioButton btn;
		for (String str : reasonList) {
			btn = new RadioButton(this);
			btn.setText(str);
			reasonGroup.addView(btn);
		}
		btn = new RadioButton(this);
		btn.setText("Other");
		reasonGroup.addView(btn);
		findViewById(IdRes.deleteAccountButton).setOnClickListener(new DeleteClickListener(this));
	}
}
