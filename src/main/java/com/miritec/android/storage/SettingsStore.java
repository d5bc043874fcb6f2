/*
 * Reads and writes strings in the private "store" SharedPreferences file, opening it again on each
 * call.
 */
package com.miritec.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single app options outside Settings, such as the alert sound (messageNotifySound).
 */
public class SettingsStore {
	private static final String PREFS_NAME = "store";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static void putString(Context context, String key, String value) {
		// commit() blocks the calling thread on the disk write, and its success flag is not passed
		// back.
		getPrefs(context).edit().putString(key, value).commit();
	}
}
