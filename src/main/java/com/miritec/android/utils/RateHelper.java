/*
 * Decides when to prompt for an app rating, using a trigger counter and a rated flag kept in
 * Settings. Each method that changes state loads Settings, changes one field and saves it back.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.data.Settings;
import com.miritec.android.ui.alerts.RateAlert;

public class RateHelper {

	private static final String LOG_TAG = "RateHelper";

	/**
	 * With 4, the prompt becomes possible from the fourth foreground trigger on.
	 */
	private static final int RATE_COUNTER_MAX = 4;
	
	public static void triggerForeground(Context ctx) {
		Settings settings = Settings.loadSettings(ctx) ;
		settings.ratedTriggerCount++;
		settings.saveSettings(ctx);
	}
	
	public static void showRate(Context ctx) {
		Settings settings = Settings.loadSettings(ctx) ;
		// The prompt is shown again on every call until setRated is called. clearShownState resets
		// only the flag, not the counter, so the next call can show it at once.
		if (!settings.rated && settings.ratedTriggerCount >= RATE_COUNTER_MAX) {
			Intent i = new Intent();
			i.setClass(ctx, RateAlert.class);
			ctx.startActivity(i);
		}
	}
	
	public static void clearShownState(Context context) {
		Settings settings = Settings.loadSettings(context);
		settings.rated = false;
		settings.saveSettings(context);
	}

	public static void setRated(Context context) {
		Settings settings = Settings.loadSettings(context);
		settings.rated = true;
		settings.saveSettings(context);
	}

}
