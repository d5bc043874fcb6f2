package com.miritec.android.ui.settings;

import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.data.MessageSettings;
import com.miritec.android.res.IdRes;
import com.miritec.android.res.LayoutRes;
import com.miritec.android.res.XmlRes;
import com.miritec.android.storage.SettingsStore;
import com.miritec.android.ui.BasePreferenceActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.util.Logger;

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
        addPreferencesFromResource(XmlRes.alert_options_settings);
        
		setContentView(LayoutRes.alert_preferences);
		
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
	public void onServiceReady() {
		try {
			// A new task is started unless one is still pending; a running or finished task is
			// replaced, since an AsyncTask can run only once.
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
			Logger.warning("AlertOptionsActivity", e.getLocalizedMessage());
		}
	}

	/**
	 * Method to get handles to relevant UI elements.
	 */
	private void setupViews() {

		TextView actionbar = (TextView)findViewById(IdRes.top_bar_title);
		actionbar.setVisibility(View.VISIBLE);
		actionbar.setText("Alert Options");

		findViewById(IdRes.logo).setVisibility(View.GONE);
		findViewById(IdRes.comm_bar).setVisibility(View.GONE);
		findViewById(IdRes.up_button).setVisibility(View.GONE);

		findViewById(IdRes.top_bar_checkable_layout).setVisibility(View.GONE);

		messageSettings = new MessageSettings();

		emailPref = (CheckBoxPreference)findPreference("pref_alert_email");
		pushPref = (CheckBoxPreference)findPreference("pref_alert_push");
		smsPref = (CheckBoxPreference)findPreference("pref_alert_sms");
		crimePref = (CheckBoxPreference)findPreference("pref_alert_crime");
			
		// The sound list is filled before the saved sound is matched, and it falls back to the
		// first entry when the saved file is not found.
		soundPref = (SoundListPreference)findPreference("pref_alert_sound");
		soundPref.loadRingtones();
		if (soundPref.getEntries() != null && soundPref.getEntries().length > 0) {
			soundPref.setValueIndex(0);
		}

		// The row position in this cursor is used as the list index, so the cursor must return the
		// same notification sounds in the same title order that loadRingtones uses.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { "ROWID as " + MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.IS_NOTIFICATION + " > 0", null, MediaStore.Audio.Media.TITLE_KEY);
		String currentSoundFile = SettingsStore.getString(this, "messageNotifySound", null);
		// An empty or missing "messageNotifySound" keeps the first entry; column 2 is the file
		// path and column 1 is the title shown as the summary.
		if (!TextUtils.isEmpty(currentSoundFile) && cursor.moveToFirst()) {
			do {
				if (currentSoundFile.equals(cursor.getString(2))) {
					// Found the entry.
					soundPref.setValueIndex(cursor.getPosition());
					soundPref.setSummary(cursor.getString(1));
					break;
				}
			} while (cursor.moveToNext());
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isCurrentActivity(AlertOptionsActivity.class) && getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}		
	}
}
