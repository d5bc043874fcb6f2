package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.XmlRes;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.util.Logger;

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
        addPreferencesFromResource(XmlRes.account_settings);

		setContentView(LayoutRes.account_preferences);
		TextView actionbar = (TextView)findViewById(IdRes.top_bar_title);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setText("My Account");

		findViewById(IdRes.logo).setVisibility(View.GONE);
		findViewById(IdRes.comm_bar).setVisibility(View.GONE);
		findViewById(IdRes.up_button).setVisibility(View.GONE);
		findViewById(IdRes.top_bar_checkable_layout).setVisibility(View.GONE);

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
	
	/**
	 * Defaults to admin, so the "cancel" preference stays when the member cannot be read or no
	 * active member exists; only a member known to be non-admin loses it.
	 */
	@Override
	public void onServiceReady() {
		boolean adminStatus = true;
		try {
			FamilyMember member = getFamilyService().getActiveMember();
			if (member != null) {
				adminStatus = member.isAdmin();
			}
		}
		catch (RemoteException e) {
			Logger.error("AccountSettingsActivity", "Could not get admin status for active family member", e);
		}
		Preference preference = findPreference("cancel");
		// findPreference returns null when the preference file has no "cancel" key or it was
		// already removed, so a repeated service callback does nothing.
		if (!adminStatus && preference != null) {
			getPreferenceScreen().removePreference(preference);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Counts a return to the foreground only when this screen is on top and no other activity
		// of the app is counted as running.
		if (isCurrentActivity(AccountSettingsActivity.class) && getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}		
	}
}
