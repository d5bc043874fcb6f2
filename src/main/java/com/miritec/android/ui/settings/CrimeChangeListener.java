package com.miritec.android.ui.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.miritec.android.data.family.FamilyMember;

/**
 * Keeps a crime choice: the crime alert's checkbox in the alert options, the crime time range in
 * the map options, whose summary then reads "ON: " and the range's name.
 */
class CrimeChangeListener implements Preference.OnPreferenceChangeListener {

	/**
	 * Neither constructor keeps its arguments.
	 */
	CrimeChangeListener(AlertOptionsActivity activity) {
	}

	CrimeChangeListener(MapOptionsActivity activity, FamilyMember member) {
	}

	/**
	 * newValue must be one of the list's values; findIndexOfValue is -1 for any other.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			list.setSummary("ON: " + list.getEntries()[list.findIndexOfValue((String) newValue)]);
		}
		// Always accepted, so the new value is saved; a checkbox keeps its summary.
		return true;
	}
}
