/*
 * Lists, for each family member other than the active one, one geofence alert per place, and lets
 * the user pick the alert sound and toggle the email, app and SMS channels. The service is bound
 * in onStart; on connection a task reads the active member's id and hands it to a GeofenceLoader,
 * whose onAlertsLoaded and onPlacesLoaded callbacks fill alertsByMember and places.
 * loadGeofenceAlerts then merges the two into the pairs shown by the list. The alertsState and
 * placesState flags, reset on each connection, decide when the progress bar is hidden and the
 * loader released.
 */
package com.miritec.android.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.foound.widget.AmazingListView;
import com.miritec.android.data.MessageSettings;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.api.geofence.loader.GeofenceLoader;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.storage.SettingsStore;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user configure geofence alerts and the alert sound.
 */
public class AlertSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener, GeofenceListener {
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	
	MessageSettings messageSettings;
	PendingAdapter pendingAdapter;
	Life360ServiceInterface familyService;
	
	private AmazingListView listView;
	private AlertsLoadTask loadTask;
    private FamilyPhotoCache photoCache;
    private GeofenceLoader loader;
    /**
     * One Pair per listed member: first the FamilyMember, second the list of its GeofenceAlerts,
     * one per place.
     */
    private List pairs = new ArrayList();
    /**
     * Maps an observed user id to a map of place id to GeofenceAlert, filled by onAlertsLoaded.
     */
    private Map alertsByMember = new HashMap();
    private List places = new ArrayList();

   	/**
   	 * Stays 0 until the places callback arrives, then becomes 1; hideProgress waits for both flags
   	 * to match.
   	 */
   	private int placesState = 0;
   	private int alertsState = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setupContent(savedInstanceState, R.layout.alert_settings);
        // The back title becomes "Alert Options" only when the launching intent carries no
        // BACK_TITLE extra.
        if (TextUtils.isEmpty(getIntent().getStringExtra("com.miritec.ui.BACK_TITLE"))) {
        	setBackTitle("Alert Options");
        }
        setupLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent();
		intent.setAction(Life360Service.getServiceFullName(this));
		bindService(intent, this, BIND_AUTO_CREATE);
		Metrics.startFlurry(this);
		Metrics.event("settings");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Metrics.event("settings-leaving");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(this);
		lifeInterface = null;
		Metrics.stopFlurry(this);
	}
	
	@Override
	public void onServiceConnected() {
		familyService = getService();
		Log.d("AlertSettingsActivity", "onServiceConnected");
		try {
			// The result is not kept; a RemoteException from this call, or a NullPointerException
			// from a null service, finishes the activity before any task, spinner or button is set
			// up.
			familyService.getActiveFamilyMemberID();
			
			// A new task is started unless one exists that has not yet started; since execute()
			// follows at once, each reconnection starts another.
			if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.PENDING) {
				loadTask = new AlertsLoadTask(this);
				loadTask.execute();
			}
			
			// The loader is only created in the task's onPostExecute, which runs on the main
			// thread after this method returns, so these resets come before any loader callback.
			alertsState = 0;
			placesState = 0;
			
			// Internal notification sounds ordered by title key, with columns 0 id, 1 title, 2
			// file path.
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { "ROWID as " + MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.IS_NOTIFICATION + " > 0", null, MediaStore.Audio.Media.TITLE_KEY);
			Spinner soundSpinner = (Spinner)findViewById(R.id.spinner_sound);
			soundSpinner.setAdapter(new SoundAdapter(this, this, cursor));
			soundSpinner.setPrompt("Alert Sounds");
			
			String currentSoundFile = SettingsStore.getString(this, "messageNotifySound", null);
			if (!TextUtils.isEmpty(currentSoundFile) && cursor.moveToFirst()) {
				do {
					if (currentSoundFile.equals(cursor.getString(2))) {
						// Found the entry.
						soundSpinner.setSelection(cursor.getPosition() + 1);
						break;
					}
				} while (cursor.moveToNext());
			}
			// The listener shares this cursor and maps spinner positions back to rows by the same
			// offset.
			soundSpinner.setOnItemSelectedListener(new SoundSelectedListener(this, cursor));
			
			Button emailButton = (Button) findViewById(R.id.btn_email_alert);
			emailButton.setOnClickListener(new EmailClickListener(this));
	
			Button appButton = (Button) findViewById(R.id.btn_app_alert);
			appButton.setOnClickListener(new AppClickListener(this));
	
			Button smsButton = (Button) findViewById(R.id.btn_sms_alert);
			smsButton.setOnClickListener(new SmsClickListener(this));
		}
		catch (RemoteException e) {
			Log.e("AlertSettingsActivity", "Could not get member", e);
			finish();
		}
		catch (NullPointerException e) {
			Log.e("AlertSettingsActivity", "Could not get member", e);
			finish();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		familyService = null;
	}
	
    private void setupLayout() {
    	final DisplayMetrics displayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		photoCache = new FamilyPhotoCache();
		listView = (AmazingListView) findViewById(R.id.lsComposer);
		// Screen density is read from the default display and handed to the alerts adapter.
		listView.setAdapter(new AlertsAdapter(this, pairs, displayMetrics.density));
    }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	}

	@Override
	public void onPlacesLoaded(List places) {
		// Marks places as loaded and rebuilds the rows, even if the alerts callback has not come
		// yet.
		this.places = places;
		placesState = 1;
		loadGeofenceAlerts();
	}

	private void loadGeofenceAlerts() {
		try {
			String activeUserId = familyService.getActiveFamilyMemberID();
			// The rows are rebuilt from scratch on each call, so calling this twice gives no
			// duplicates.
			pairs.clear();
			for (String memberId : familyService.getFamilyUserIDs()) {
				// The active member is skipped, compared by id ignoring case.
				if (!memberId.equalsIgnoreCase(activeUserId)) {
					List familyMembers = new ArrayList();
					FamilyMember member = familyService.getFamilyMember(memberId);
					familyMembers.add(member);
					final Pair pair = new Pair(member, new ArrayList());
					
					if (alertsByMember.containsKey(member.getUserID())) {
						Map alertMap = (Map)alertsByMember.get(member.getUserID());
						if (places != null) {
							for (GeofencePlace place : (List<GeofencePlace>)places) {							
								// A stored alert for this place is reused with the place attached;
								// otherwise a new one is made that fires on arrival but not on
								// departure, observing this member for the active user.
								if (alertMap.containsKey(place.getPlaceId())) {
									GeofenceAlert alert = (GeofenceAlert)alertMap.get(place.getPlaceId());
									alert.setPlace(place);
									((List)pair.second).add(alert);
								}
								else {
									GeofenceAlert alert = new GeofenceAlert();
									alert.setGeoplaceId(place.getPlaceId());
									alert.setArriving(true);
									alert.setDeparting(false);
									alert.setObservedUserId(member.getUserID());
									alert.setOwnerUserId(activeUserId);
									alert.setPlace(place);
									((List)pair.second).add(alert);
								}
							}
						}
					} 
					else {
						// With no stored alerts for the member, every place gets a new
						// arrival-only alert.
						for (GeofencePlace place : (List<GeofencePlace>)places) {
							GeofenceAlert alert = new GeofenceAlert();
							alert.setGeoplaceId(place.getPlaceId());
							alert.setArriving(true);
							alert.setDeparting(false);
							alert.setObservedUserId(member.getUserID());
							alert.setOwnerUserId(activeUserId);
							alert.setPlace(place);
							((List)pair.second).add(alert);
						}
					}
					pairs.add(pair);
				}
			}
			// Tells the list its data changed so the rebuilt rows are drawn.
			listView.getAdapter().notifyDataSetChanged();
		}
		catch (RemoteException e) {
			Log.e("AlertSettingsActivity", "Could complete handling of geofence places result", e);
		}
		catch (NullPointerException e) {
			Log.e("AlertSettingsActivity", "Could complete handling of geofence places result", e);
		}
		// Runs after success or a caught failure, so the progress bar can still be hidden.
		hideProgress();
	}

	@Override
	public void onAlertsLoaded(List alerts) {
		Log.d("AlertSettingsActivity", "handleGeofenceAlerts called");
		if (alerts != null) {
			for (GeofenceAlert alert : (List<GeofenceAlert>)alerts) {
				// Alerts are grouped by observed user and then by place id; a later alert for the
				// same user and place replaces the earlier one.
				if (alertsByMember.containsKey(alert.getObservedUserId())) {
					((Map)alertsByMember.get(alert.getObservedUserId())).put(alert.getGeoplaceId(), alert);
				}
				else {
					Map map = new HashMap();
					map.put(alert.getGeoplaceId(), alert);
					alertsByMember.put(alert.getObservedUserId(), map);
				}
			}
		}
		alertsState = 1;
		// Rows are built here if none exist yet, and built again if the places callback has already
		// built them without these alerts.
		if (pairs.isEmpty() || placesState == 1) {
			loadGeofenceAlerts();
		}
		else {
			hideProgress();
		}
	}

	@Override
	public void onViolation(GeofenceViolation violation) {
		
	}
	
	private void hideProgress() {
		// The bar is hidden and the loader released only when both callbacks have set their flags
		// to 1, or both to 2; with one still at 0 nothing happens, and a later call completes it.
		if (alertsState == 1 && placesState == 1 || alertsState == 2 && placesState == 2) {
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
			if (loader != null) {
				loader.release();
			}
			loader = null;
		}		
	}

	/** Only a field holds this type. */
	static class PendingAdapter {
	}

	/** Loads the active member's alerts, then places, through the geofence loader. */
	static class AlertsLoadTask extends AsyncTask<Void, Void, String> {
		private final AlertSettingsActivity activity;

		AlertsLoadTask(AlertSettingsActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Runs off the main thread; any exception yields null, which is then passed to the
				// loader as the member id.
				return activity.familyService.getActiveFamilyMemberID();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String memberId) {
			// The activity is both context and listener, so the loader's results arrive in
			// onAlertsLoaded and onPlacesLoaded.
			activity.loader = new GeofenceLoader(activity, activity);
			activity.loader.loadAlerts(null, memberId, false);
			activity.loader.loadPlaces(memberId, false);
		}
	}

	/** The alert sounds: "Default" first, then the notification sounds of the cursor. */
	static class SoundAdapter extends BaseAdapter {
		private final Context context;
		private final Cursor cursor;

		SoundAdapter(Context context, AlertSettingsActivity activity, Cursor cursor) {
			this.context = context;
			this.cursor = cursor;
		}

		public int getCount() {
			// One row more than the cursor has, for "Default"; a null cursor gives just that row.
			return 1 + (cursor == null ? 0 : cursor.getCount());
		}

		public Object getItem(int position) {
			if (position == 0) return "Default";
			// Position p maps to cursor row p - 1; column 1 is the title.
			cursor.moveToPosition(position - 1);
			return cursor.getString(1);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused; otherwise a simple spinner item is inflated without being
			// attached.
			TextView view = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false));
			view.setText((String) getItem(position));
			return view;
		}
	}

	/** Keeps the chosen sound's file as "messageNotifySound"; "Default" keeps none. */
	static class SoundSelectedListener implements AdapterView.OnItemSelectedListener {
		private final AlertSettingsActivity activity;
		private final Cursor cursor;

		SoundSelectedListener(AlertSettingsActivity activity, Cursor cursor) {
			this.activity = activity;
			this.cursor = cursor;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String file = "";
			// Position 0, or a row the cursor cannot reach, stores an empty string; otherwise
			// column 2, the file path of row position - 1, is stored, e.g. position 3 stores row
			// 2's path.
			if (position > 0 && cursor.moveToPosition(position - 1)) {
				file = cursor.getString(2);
			}
			SettingsStore.putString(activity, "messageNotifySound", file);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Turns one alert channel on or off, kept under the alert options' key; the button shows
	 * itself selected while the channel is on.
	 */
	static class ChannelClickListener implements View.OnClickListener {
		private final AlertSettingsActivity activity;
		private final String key;

		ChannelClickListener(AlertSettingsActivity activity, String key) {
			this.activity = activity;
			this.key = key;
		}

		public void onClick(View v) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// A missing key reads as on, so the first click turns the channel off and stores
			// false; each later click flips it.
			boolean on = !prefs.getBoolean(key, true);
			// commit() writes synchronously before the button's state is changed.
			prefs.edit().putBoolean(key, on).commit();
			v.setSelected(on);
		}
	}

	static class EmailClickListener extends ChannelClickListener {
		EmailClickListener(AlertSettingsActivity activity) {
			super(activity, "pref_alert_email");
		}
	}

	static class AppClickListener extends ChannelClickListener {
		AppClickListener(AlertSettingsActivity activity) {
			super(activity, "pref_alert_push");
		}
	}

	static class SmsClickListener extends ChannelClickListener {
		SmsClickListener(AlertSettingsActivity activity) {
			super(activity, "pref_alert_sms");
		}
	}
}
