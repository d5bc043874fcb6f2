/*
 * Shows the map-layer settings for the active family member and keeps them in step with the
 * service. Once the service connects, onServiceConnected reads that member and copies its layer
 * flags and crime range into the default shared preferences. It uses the same keys the preference
 * screen uses, then sets the checkboxes and crime list from those values and attaches one change
 * listener per preference. Each layer listener sends the new "1" or "0" to the service on a
 * background task, then syncs, and shows a toast on failure. bindPreferences must run in onCreate
 * before the service callback, since that callback uses the fields it fills.
 */
package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.HashMap;
import java.util.Map;

public class MapOptionsActivity extends BasePreferenceActivity implements
		ServiceConnection {
	/**
	 * These fields stay null until bindPreferences runs. Each is looked up by the key under which
	 * onServiceConnected also writes the member's value.
	 */
	private CheckBoxPreference hospitalPreference;
	private CheckBoxPreference firePreference;
	private CheckBoxPreference policePreference;

	private CheckBoxPreference offenderPreference;
	private CheckBoxPreference advisorPreference;
	ListPreference crimePreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference tree must be inflated before bindPreferences can find it, and the layout
		// must be set before it can find the top-bar views.
		addPreferencesFromResource(R.xml.map_options_settings);
		setContentView(R.layout.map_preferences);
		bindPreferences();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("settings-map-options");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onServiceConnected() {
		try {
			/* We need to reflect current state in main options */
			SharedPreferences options = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			// The active member is fetched once, and every listener below keeps this same object,
			// so later changes are sent under this member's user ID.
			FamilyMember latestMember = getService().getActiveFamilyMember();
			
			options.edit();
			// Each commit writes synchronously, so the stored values match the member before the
			// widgets below are updated.
			options.edit()
					.putBoolean("pref_map_hospital", latestMember.mapHospitals).commit();
			options.edit()
					.putBoolean("pref_map_fire", latestMember.mapFire).commit();
			options.edit()
					.putBoolean("pref_map_police", latestMember.mapPolice).commit();
			options.edit()
					.putBoolean("pref_map_offender", latestMember.mapOffenders).commit();
			options.edit()
					.putBoolean("pref_map_advisor", latestMember.showAdvisors).commit();
			
			options.edit().putString("pref_map_crime", latestMember.crimeRange).commit();
			
			// Each value is set before its listener is attached, so the listener only sees later
			// changes.
			hospitalPreference.setChecked(latestMember.mapHospitals);
			hospitalPreference.setOnPreferenceChangeListener(new HospitalChangeListener(this,latestMember));
			firePreference.setChecked(latestMember.mapFire);
			firePreference.setOnPreferenceChangeListener(new FireChangeListener(this,latestMember));
			policePreference.setChecked(latestMember.mapPolice);
			policePreference.setOnPreferenceChangeListener(new PoliceChangeListener(this,latestMember));
			offenderPreference.setChecked(latestMember.mapOffenders);
			offenderPreference.setOnPreferenceChangeListener(new OffenderChangeListener(this, latestMember));
			advisorPreference.setChecked(latestMember.showAdvisors);
			advisorPreference.setOnPreferenceChangeListener(new AdvisorChangeListener(this,latestMember));
			crimePreference.setValue(latestMember.crimeRange);
 
			// The summary is built from showCrime and crimeRange. For example, showCrime true with
			// crimeRange "2W" gives "ON: 2 weeks", because the match ignores case. showCrime false
			// gives "OFF", and a range that matches none of the codes leaves just "ON: ".
			StringBuffer sb = new StringBuffer();
			if(latestMember.showCrime) {
				sb.append("ON: ");
				if(latestMember.crimeRange.equalsIgnoreCase("a")) {
					sb.append("Auto-select");
				} else if (latestMember.crimeRange.equalsIgnoreCase("1w")) {
					sb.append("1 week");
				} else if (latestMember.crimeRange.equalsIgnoreCase("2w")) {
					sb.append("2 weeks");
				} else if (latestMember.crimeRange.equalsIgnoreCase("1m")) {
					sb.append("1 month");
				} else if (latestMember.crimeRange.equalsIgnoreCase("3m")) {
					sb.append("3 months");
				} else if (latestMember.crimeRange.equalsIgnoreCase("6m")) {
					sb.append("6 months");
				} else if (latestMember.crimeRange.equalsIgnoreCase("1y")) {
					sb.append("1 year");
				}
			} else {
				sb.append("OFF");
			}
			
			crimePreference.setSummary(sb.toString());
			crimePreference.setOnPreferenceChangeListener(new CrimeChangeListener(this, latestMember));
			
			/* Hide the "other" section unless it is enabled for this member */
			if(!latestMember.hasOtherMapOptions) {
				// When the member has no other map options, the "other" category is removed from
				// the "map_settings" root screen.
				Life360PreferenceCategory other = (Life360PreferenceCategory) findPreference("other");
				PreferenceScreen root = (PreferenceScreen)findPreference("map_settings");
				root.removePreference(other);
			}		
		} catch (RemoteException e) {
			// A RemoteException or a NullPointerException, such as from a null member, a null
			// crime range or a missing preference, stops the setup at that step and is only
			// logged. Any preferences after that step are left without values or listeners.
			Log.e("MapOptionsActivity", e.getLocalizedMessage());
		} catch (NullPointerException e) {
			Log.e("MapOptionsActivity", e.getLocalizedMessage());
		}
	}

	/**
	 * Looks up the six preferences by key and trims the shared top bar down to a plain title. A
	 * key missing from map_options_settings gives a null field, which only fails later in
	 * onServiceConnected.
	 */
	private void bindPreferences() {
		hospitalPreference = (CheckBoxPreference) findPreference("pref_map_hospital");
		firePreference = (CheckBoxPreference) findPreference("pref_map_fire");
		policePreference = (CheckBoxPreference) findPreference("pref_map_police");
		offenderPreference = (CheckBoxPreference) findPreference("pref_map_offender");
		advisorPreference = (CheckBoxPreference) findPreference("pref_map_advisor");
		crimePreference = (ListPreference) findPreference("pref_map_crime");

		TextView barTitle = (TextView) findViewById(R.id.top_bar_title);
		barTitle.setVisibility(View.VISIBLE);
		barTitle.setText("Map Options");
		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
		findViewById(R.id.up_button).setVisibility(View.GONE);

		findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

	}

	

	/**
	 * Sends one map layer's new value for the member (the key's "1" or "0") and syncs, as the map
	 * options dialog of the settings does; a failure is shown in a toast.
	 */
	static class LayerChangeListener implements Preference.OnPreferenceChangeListener {
		private final MapOptionsActivity activity;
		private final FamilyMember member;
		/**
		 * The key is the server field name put in the values map, and member supplies the user ID
		 * it is sent for.
		 */
		private final String key;

		LayerChangeListener(MapOptionsActivity activity, FamilyMember member, String key) {
			this.activity = activity;
			this.member = member;
			this.key = key;
		}

		/**
		 * Returning true lets the checkbox store its new value at once, before the background send
		 * finishes. A failed send shows a toast but leaves the checkbox changed. For example,
		 * checking hospital sends {"map_hospital": "1"}.
		 */
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The cast relies on a CheckBoxPreference, whose new value is a Boolean.
			new SendLayerTask().execute((Boolean) newValue ? "1" : "0");
			return true;
		}

		/**
		 * The task is an inner class, not static, so it reads the enclosing listener's key, member
		 * and activity. doInBackground runs off the main thread, and onPostExecute runs back on
		 * it, where a toast can be shown.
		 */
		private class SendLayerTask extends AsyncTask<String, Void, Exception> {
			@Override
			protected Exception doInBackground(String... value) {
				Map<String, String> values = new HashMap<String, String>();
				values.put(key, value[0]);
				// Any exception from the edit or the sync is returned rather than thrown, so
				// onPostExecute can report it. A failed edit skips the sync.
				try {
					activity.getService().editFamilyMemberValues(member.getUserID(), values);
					activity.getService().syncAndWait();
				} catch (Exception e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception e) {
				if (e != null) {
					String errMsg = e.getMessage();
					// A null or empty exception message falls back to the server_fail string
					// resource.
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = activity.getString(R.string.server_fail);
					}
					Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Each subclass only fixes the server key; the send and the error handling are shared in
	 * LayerChangeListener.
	 */
	static class HospitalChangeListener extends LayerChangeListener {
		HospitalChangeListener(MapOptionsActivity activity, FamilyMember member) {
			super(activity, member, "map_hospital");
		}
	}

	static class FireChangeListener extends LayerChangeListener {
		FireChangeListener(MapOptionsActivity activity, FamilyMember member) {
			super(activity, member, "map_fire");
		}
	}

	static class PoliceChangeListener extends LayerChangeListener {
		PoliceChangeListener(MapOptionsActivity activity, FamilyMember member) {
			super(activity, member, "map_police");
		}
	}

	static class OffenderChangeListener extends LayerChangeListener {
		OffenderChangeListener(MapOptionsActivity activity, FamilyMember member) {
			super(activity, member, "map_offender");
		}
	}

	/** The advisor layer has no server field; its checkbox keeps the value on the phone. */
	static class AdvisorChangeListener implements Preference.OnPreferenceChangeListener {
		/**
		 * The activity and member arguments are not stored.
		 */
		AdvisorChangeListener(MapOptionsActivity activity, FamilyMember member) {
		}

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}
	}
}
