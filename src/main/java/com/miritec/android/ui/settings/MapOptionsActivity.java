package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.util.Logger;

/**
 * Settings screen for the map layer toggles and crime time range of the active member; values are
 * read from the bound service into the default shared preferences.
 */
public class MapOptionsActivity extends BasePreferenceActivity implements
		ServiceConnection {
	private CheckBoxPreference hospitalPreference;
	private CheckBoxPreference firePreference;
	private CheckBoxPreference policePreference;

	private CheckBoxPreference offenderPreference;
	private CheckBoxPreference advisorPreference;
	ListPreference crimePreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.map_options_settings);
		setContentView(R.layout.map_preferences);
		bindPreferences();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("settings-map-options", new Object[0]);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void refreshPreferences() {
		// A null service, null member or unbound preference ends up in the NullPointerException
		// handler, so the screen keeps whatever state it already had.
		try {
			/* We need to reflect current state in main options */
			SharedPreferences options = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			FamilyMember latestMember = getBoundService().getActiveMember();
			
			// This edit() is never committed, so it changes nothing.
			options.edit();
			// Each toggle is committed on its own editor, so a failure partway leaves the earlier
			// keys written and the later ones stale.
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
			
			// The keys written here match the preference keys used in bindPreferences, so the
			// widgets and stored values stay in sync.
			options.edit().putString("pref_map_crime", latestMember.crimeRange).commit();
			
			hospitalPreference.setChecked(latestMember.mapHospitals);
			// Listeners get the member object just loaded, so each refresh replaces them to avoid
			// holding an older member.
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
 
			// Summary is "ON: " plus a label for the range code, or "OFF"; an unknown code while
			// on gives just "ON: ". A null crimeRange throws and is caught below.
			StringBuffer sb = new StringBuffer();
			if(latestMember.showCrime) {
				sb.append("ON: ");
				// Codes are compared case-insensitively, so "1W" reads the same as "1w".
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
				// Removing the category is lasting for this screen; a later refresh finds no
				// "other" preference and hands null to removePreference.
				Life360PreferenceCategory other = (Life360PreferenceCategory) findPreference("other");
				PreferenceScreen root = (PreferenceScreen)findPreference("map_settings");
				root.removePreference(other);
			}		
		} catch (RemoteException e) {
			Logger.warn("MapOptionsActivity", e.getLocalizedMessage());
		} catch (NullPointerException e) {
			Logger.warn("MapOptionsActivity", e.getLocalizedMessage());
		}
	}

	/**
	 * Must run after addPreferencesFromResource and setContentView in onCreate, or the lookups
	 * return null.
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

	
}
