/*
 * Shows the account preferences from the account_settings resource under a "My Account" title bar,
 * with the logo, comm bar, up button and checkable area hidden, and logs a metrics event on
 * create. Once the service connects, the "cancel" preference is removed for an active member who
 * is not an admin; when the member is null or the lookup fails, it stays.
 */
package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

/**
 * Allows the user to change account settings.
 */
public class AccountSettingsActivity extends BasePreferenceActivity implements ServiceConnection {

	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;

	/**
	 * Standard activity creation routine.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preference file.
        addPreferencesFromResource(R.xml.account_settings);

		setContentView(R.layout.account_preferences);
		TextView actionbar = (TextView)findViewById(R.id.top_bar_title);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setText("My Account");

		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
		findViewById(R.id.up_button).setVisibility(View.GONE);
		findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

		Metrics.event("settings-account");
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onServiceConnected() {
		// Starts true so that a null member or a failed lookup leaves the "cancel" row in place;
		// only a known non-admin member removes it.
		boolean adminStatus = true;
		try {
			FamilyMember member = getService().getActiveFamilyMember();
			if (member != null) {
				adminStatus = member.isAdmin();
			}
		}
		catch (RemoteException e) {
			Log.e("AccountSettingsActivity", "Could not get admin status for active family member", e);
		}
		Preference preference = findPreference("cancel");
		if (!adminStatus && preference != null) {
			getPreferenceScreen().removePreference(preference);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The foreground event is logged only when this screen is current and the activity count
		// reads zero.
		if (isCurrentActivity(AccountSettingsActivity.class) && getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}		
	}
}
