/*
 * Shows checkbox preferences for email, push, SMS and crime alerts plus a sound list, all built
 * from alert_options_settings. setupViews runs in onCreate: it finds the preferences, fills the
 * sound list and selects the sound whose file path equals the stored "messageNotifySound" value by
 * scanning the device's notification sounds. When the service connects, a task refills the sound
 * list and change listeners are attached. The sound listener writes the chosen sound's file path
 * back under "messageNotifySound", which the next setupViews scan reads.
 */
package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.data.MessageSettings;
import com.miritec.android.safetymap.R;
import com.miritec.android.storage.SettingsStore;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

/**
 * Preferences to configure alert delivery options and sound.
 */
public class AlertOptionsActivity extends BasePreferenceActivity implements ServiceConnection {
	CheckBoxPreference smsPref;
	CheckBoxPreference crimePref;
	CheckBoxPreference pushPref;
	CheckBoxPreference emailPref;
	SoundListPreference soundPref;
	SettingsHelper helper;
	MessageSettings messageSettings;

	private LoadSoundsTask loadTask;
	
	/**
	 * Standard Android activity creation method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the preference file.
        addPreferencesFromResource(R.xml.alert_options_settings);
        
		setContentView(R.layout.alert_preferences);
		
		setupViews();

		Metrics.event("settings-alert-options");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Once the service is ready, starts loading the sounds and attaches the
	 * preference change listeners.
	 */
	@Override
	public void onServiceConnected() {
		try {
			// A task is made and run unless one already exists and has not started; since
			// execute() follows at once, each later connection starts a fresh task.
			if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.PENDING) {
				loadTask = new LoadSoundsTask(this);
				loadTask.execute();
			}
			
			emailPref.setOnPreferenceChangeListener(new EmailChangeListener(this));
			pushPref.setOnPreferenceChangeListener(new PushChangeListener(this));
			smsPref.setOnPreferenceChangeListener(new SmsChangeListener(this));
			crimePref.setOnPreferenceChangeListener(new CrimeChangeListener(this));
			soundPref.setOnPreferenceChangeListener(new SoundChangeListener(this));
		}
		catch (NullPointerException e) {
			Log.e("AlertOptionsActivity", e.getLocalizedMessage());
		}
	}

	/**
	 * Method to get handles to relevant UI elements.
	 */
	private void setupViews() {

		TextView actionbar = (TextView)findViewById(R.id.top_bar_title);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setText("Alert Options");

		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
		findViewById(R.id.up_button).setVisibility(View.GONE);

		findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);

		messageSettings = new MessageSettings();

		emailPref = (CheckBoxPreference)findPreference("pref_alert_email");
		pushPref = (CheckBoxPreference)findPreference("pref_alert_push");
		smsPref = (CheckBoxPreference)findPreference("pref_alert_sms");
		crimePref = (CheckBoxPreference)findPreference("pref_alert_crime");
			
		soundPref = (SoundListPreference)findPreference("pref_alert_sound");
		// Index 0 is picked by default only when the list has entries; a stored sound found by the
		// scan below overrides it.
		soundPref.loadRingtones();
		if (soundPref.getEntries() != null && soundPref.getEntries().length > 0) {
			soundPref.setValueIndex(0);
		}

		// Internal notification sounds ordered by title key; the row id is aliased as _id, so the
		// columns are 0 id, 1 title, 2 file path.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { "ROWID as " + MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.IS_NOTIFICATION + " > 0", null, MediaStore.Audio.Media.TITLE_KEY);
		String currentSoundFile = SettingsStore.getString(this, "messageNotifySound", null);
		// With no stored sound or no rows, the scan is skipped and the default selection stays.
		if (!TextUtils.isEmpty(currentSoundFile) && cursor.moveToFirst()) {
			do {
				// Column 2 is the file path; the matching row's cursor position becomes the list
				// index, e.g. a match on the third row selects index 2, and that row's title
				// becomes the summary.
				if (currentSoundFile.equals(cursor.getString(2))) {
					// Found the entry.
					soundPref.setValueIndex(cursor.getPosition());
					soundPref.setSummary(cursor.getString(1));
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Logs the foreground event only when this screen is current and the activity count reads
		// zero.
		if (isCurrentActivity(AlertOptionsActivity.class) && getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}		
	}

	/** Only a field holds this type. */
	static class SettingsHelper {
	}

	/** Fills the sound list again once the service is ready. */
	static class LoadSoundsTask extends AsyncTask<Void, Void, Void> {
		private final AlertOptionsActivity activity;

		LoadSoundsTask(AlertOptionsActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Nothing runs off the main thread; the list is refilled in onPostExecute, which runs
			// on the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.soundPref.loadRingtones();
		}
	}

	/** Lets an alert channel's checkbox keep its new value. */
	static class ChannelChangeListener implements Preference.OnPreferenceChangeListener {
		ChannelChangeListener(AlertOptionsActivity activity) {
		}

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}
	}

	static class EmailChangeListener extends ChannelChangeListener {
		EmailChangeListener(AlertOptionsActivity activity) {
			super(activity);
		}
	}

	static class PushChangeListener extends ChannelChangeListener {
		PushChangeListener(AlertOptionsActivity activity) {
			super(activity);
		}
	}

	static class SmsChangeListener extends ChannelChangeListener {
		SmsChangeListener(AlertOptionsActivity activity) {
			super(activity);
		}
	}

	/**
	 * Keeps the chosen sound: its file as "messageNotifySound", which both alert screens read, and
	 * its title as the summary.
	 */
	static class SoundChangeListener implements Preference.OnPreferenceChangeListener {
		private final AlertOptionsActivity activity;

		SoundChangeListener(AlertOptionsActivity activity) {
			this.activity = activity;
		}

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue is the chosen entry's value, used as the media _id to look up; in this
			// projection column 0 is the title and column 1 the file path.
			Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + " = ?", new String[] { (String) newValue }, null);
			// If no row has that id, nothing is stored or shown, yet returning true still lets the
			// list keep the new value.
			if (cursor.moveToFirst()) {
				SettingsStore.putString(activity, "messageNotifySound", cursor.getString(1));
				preference.setSummary(cursor.getString(0));
			}
			cursor.close();
			return true;
		}
	}
}
