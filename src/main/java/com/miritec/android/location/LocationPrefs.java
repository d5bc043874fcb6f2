package com.miritec.android.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.CellLocation;

/**
 * What the movement detectors remember between alarms. The last argument names the preferences
 * file; null means the default one.
 */
public class LocationPrefs {
	private static final String PREFS_NAME = "location";

	private static SharedPreferences getPrefs(Context context, String name) {
		return context.getSharedPreferences(name != null ? name : PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the cell and tells whether it differs from the one stored before. The first call only
	 * stores it.
	 */
	public static boolean isNewCellLocation(Context context, CellLocation cellLocation, String name) {
		String cell = String.valueOf(cellLocation);
		String last = getString(context, "cell_location", null, name);
		// Stored on every call, changed or not, so each call compares with the one just before it.
		putString(context, "cell_location", cell, name);
		return last != null && !last.equals(cell);
	}

	public static boolean getBoolean(Context context, String key, String name) {
		// A key never stored reads false.
		return getPrefs(context, name).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value, String name) {
		// commit writes synchronously, so the value is on disk before the next alarm reads it.
		getPrefs(context, name).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context context, String key, String def, String name) {
		return getPrefs(context, name).getString(key, def);
	}

	public static void putString(Context context, String key, String value, String name) {
		getPrefs(context, name).edit().putString(key, value).commit();
	}
}
