/*
 * Holds the signed-in user's id and OAuth token plus app options, stored in the private "settings"
 * SharedPreferences file. loadSettings reads each key with the field's initial value as default,
 * so an absent key leaves frequency at 900000 ms (15 minutes) and the background and alert flags
 * true. saveSettings writes every field back under the same keys. deleteSettings empties the file,
 * so the next load returns all defaults. The static user_agent is shared across the process and is
 * filled only by createUserAgent.
 */
package com.miritec.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.utils.Utils;

/**
 * The signed-in user and the app's own options, kept in SharedPreferences.
 */
public class Settings {
	private static final String PREFS_NAME = "settings";

	/** User-Agent of every server request; set by createUserAgent. */
	public static String user_agent;

	public String activeUserId;
	public String accessToken;
	public String tokenSecret;
	/** Background update interval in ms. */
	public int frequency = 900000;
	public boolean backgroundEnable = true;
	public boolean instantPaid;
	public boolean addMemberNoteShown;
	public boolean offendersOffShown;
	public boolean rated;
	public int ratedTriggerCount;
	public boolean showCheckinAlert = true;
	public boolean showPanicAlert = true;

	/**
	 * Starts from a new instance so that its initializers serve as the fallback for every key that
	 * was never saved.
	 */
	public static Settings loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Settings settings = new Settings();
		settings.activeUserId = prefs.getString("activeUserId", null);
		settings.accessToken = prefs.getString("accessToken", null);
		settings.tokenSecret = prefs.getString("tokenSecret", null);
		// Using the field as default keeps 900000 ms until a frequency has been saved.
		settings.frequency = prefs.getInt("frequency", settings.frequency);
		settings.backgroundEnable = prefs.getBoolean("backgroundEnable", settings.backgroundEnable);
		settings.instantPaid = prefs.getBoolean("instantPaid", false);
		settings.addMemberNoteShown = prefs.getBoolean("addMemberNoteShown", false);
		settings.offendersOffShown = prefs.getBoolean("offendersOffShown", false);
		settings.rated = prefs.getBoolean("rated", false);
		settings.ratedTriggerCount = prefs.getInt("ratedTriggerCount", 0);
		settings.showCheckinAlert = prefs.getBoolean("showCheckinAlert", settings.showCheckinAlert);
		settings.showPanicAlert = prefs.getBoolean("showPanicAlert", settings.showPanicAlert);
		return settings;
	}

	public void saveSettings(Context context) {
		// commit writes synchronously, so a loadSettings right after sees the new values.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("activeUserId", activeUserId)
				.putString("accessToken", accessToken)
				.putString("tokenSecret", tokenSecret)
				.putInt("frequency", frequency)
				.putBoolean("backgroundEnable", backgroundEnable)
				.putBoolean("instantPaid", instantPaid)
				.putBoolean("addMemberNoteShown", addMemberNoteShown)
				.putBoolean("offendersOffShown", offendersOffShown)
				.putBoolean("rated", rated)
				.putInt("ratedTriggerCount", ratedTriggerCount)
				.putBoolean("showCheckinAlert", showCheckinAlert)
				.putBoolean("showPanicAlert", showPanicAlert)
				.commit();
	}

	/** On logout: everything goes back to its default. */
	public static void deleteSettings(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void createUserAgent(Context context) {
		// Stays null until this runs; the value is the version string returned by
		// Utils.getVersionNumber.
		user_agent = Utils.getVersionNumber(context);
	}
}
