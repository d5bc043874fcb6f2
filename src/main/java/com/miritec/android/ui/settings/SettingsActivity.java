/*
 * Settings screen built from the settings XML that binds to the app's background service while it
 * is visible. Once connected, it hands the active member's ID and the service interface to the map
 * options and password preferences, which need both before their dialogs can load or save. When
 * the caller passes the active user's name, a logout item gets a summary and a handler that logs
 * out through the service and replaces this screen with the login screen.
 */
package com.miritec.android.ui.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;

import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.utils.Metrics;

public class SettingsActivity extends PreferenceActivity implements ServiceConnection {
	
	private static final String LOG_TAG = "SettingsActivity";
	public static final String EXTRA_ACTIVE_NAME = "com.miritec.ui.ADMIN_NAME";
	/**
	 * Result code set just before the activity finishes on logout.
	 */
	public static int LOGOUT = 1;
	public static int DONE = 2;
	private Life360ServiceInterface lifeService;
	private Settings settings;
	
	@Override
	protected void onCreate(Bundle icicle) {
	      super.onCreate(icicle);
	      addPreferencesFromResource(R.xml.settings);
	      String name = getIntent().getStringExtra(EXTRA_ACTIVE_NAME);
	      // The logout item gets its summary and handler only when a name was passed; otherwise it
	      // stays as declared in the XML.
	      if (!TextUtils.isEmpty(name)) {
	    	  Preference pref = findPreference("logout");
	    	  pref.setSummary(String.format(getString(R.string.logged_in_as), name));
	    	  // The change listener serves as a click handler: it logs out, finishes this screen
	    	  // and opens the login screen, then returns false so the preference value is not
	    	  // stored.
	    	  pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setResult(LOGOUT);
					try {
						lifeService.logout();
					} catch (RemoteException e) {
						Log.e(LOG_TAG,"Could not log out");
					}
					SettingsActivity.this.finish();
					Intent loginIntent = new Intent(SettingsActivity.this, LoginActivity.class);
	                startActivity(loginIntent);
					return false;
				}
			});
	      }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent service = new Intent();
		service.setAction(Life360Service.getServiceFullName(this));
		// Bound in onStart and unbound in onStop, so the binding exists only while the screen is
		// visible; onServiceConnected wires up the preferences when the binding arrives.
		bindService(service, this, BIND_AUTO_CREATE);
		
		Metrics.startFlurry(this);
		Metrics.event("Settings");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(this);
		
		Metrics.stopFlurry(this);
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		lifeService = Life360ServiceInterface.Stub.asInterface(service);
		MapOptionsPreference mapPrefs = (MapOptionsPreference)findPreference("map");
		try {
			// The user ID is fetched first; if that remote call throws, the service is not handed
			// to this preference either, and the same holds for the password preference below.
			mapPrefs.setUserId(lifeService.getActiveFamilyMemberID());
			mapPrefs.setLife360Service(lifeService);
		} catch (RemoteException e) {
			Log.e(LOG_TAG,"Could not get current user ID",e);
		}
		
		PasswordPreference passwordPref = (PasswordPreference)findPreference("password");
		try {
			passwordPref.setUserId(lifeService.getActiveFamilyMemberID());
			passwordPref.setLifeService(lifeService);
		} catch (RemoteException e) {
			Log.e(LOG_TAG,"Could not set up password button",e);
		}
	}

	public void onServiceDisconnected(ComponentName name) {}
}
