/*
 * Reads and writes strings in the private "quicknotes" SharedPreferences file, opening it again on
 * each call.
 */
package com.miritec.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The texts of the quick note buttons (keys quicknote1..3).
 */
public class QuickNotePrefs {
	private static final String PREFS_NAME = "quicknotes";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static void putString(Context context, String key, String value) {
		// commit() writes to disk on the calling thread before returning, and its success flag is
		// dropped.
		getPrefs(context).edit().putString(key, value).commit();
	}
}
