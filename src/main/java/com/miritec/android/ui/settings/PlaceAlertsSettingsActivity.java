/*
 * Lists, for each other family member, one alert setting per place of the active member.
 * onServiceConnected collects the active member ID and the other members' IDs, then starts a
 * GeofenceLoader with this activity as its listener. Each load callback, onAlertsLoaded and
 * onPlacesLoaded, sets its own ready flag and calls refreshVisibility. Once both flags are set,
 * refreshVisibility releases the loader, builds the member–alert pairs in buildAlertGroups, and
 * shows either the list, a no-family view or a no-places view. onRestart repeats the whole load
 * when the service is already bound.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingListView;
import com.miritec.android.safetymap.R;
import com.miritec.android.api.geofence.loader.GeofenceLoader;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.zonealerts.AddPlaceActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaceAlertsSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener, GeofenceListener  {

	private String myMemberId;
	/**
	 * This map is used as a set: each key maps to itself and only the keys are read. It holds
	 * every family ID except the active one.
	 */
	private Map otherMemberIds;

	private ProgressBar progressBar;
	private View noFamilyView;
	private View noPlacesView;
	FamilyPhotoCache photoCache;
	public static int STATE_ALERTS_LOADED = 1;
	public static int STATE_PLACES_LOADED = 2;
	
	/**
	 * Filled by buildAlertGroups and reset at each onServiceConnected, so a reload does not list
	 * members twice.
	 */
	List memberAlerts = new ArrayList(); // List<Pair<FamilyMember, List<GeofenceAlert>>>
    private AmazingListView listView;
	private AlertsAdapter alertsAdapter;
	private GeofenceLoader geofenceLoader;

	/**
	 * Maps an observed member's user ID to a map from place ID to that member's loaded alert.
	 * onAlertsLoaded fills it and buildAlertGroups reads it.
	 */
	private Map alertsByMember = new HashMap();
	private List places = new ArrayList();

	/**
	 * onServiceConnected resets both flags to 0 and each load callback sets its own to 1.
	 * refreshVisibility acts only when the two flags match.
	 */
	private int placesReady = 0;
	private int alertsReady = 0;
	AlertsRequest alertsRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.place_alerts_settings);
		// Use our own title when no back title was passed in the intent
		if (TextUtils.isEmpty(getIntent().getStringExtra(
				"com.miritec.ui.BACK_TITLE"))) {
			setBackTitle("Alert Options");
		}
		setupViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.startFlurry(this);
		Metrics.event("placealertssettings");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Metrics.event("placealertssettings-leaving");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Metrics.stopFlurry(this);
	}

	@Override
	public void onServiceConnected() {
		Log.d("PlaceAlertsSettingsActivity", "onServiceConnected");
		memberAlerts = new ArrayList();

		// need to grab the members
		try {
			myMemberId = getService()
					.getActiveFamilyMemberID();
			otherMemberIds = new HashMap();
			List<String> memberIds = getService().getFamilyUserIDs();
			// IDs are compared ignoring case, so the active member is left out even if its ID
			// differs only in letter case.
			for (String memberId: memberIds) {
				if (!memberId.equalsIgnoreCase(myMemberId)) {
					otherMemberIds.put(memberId, memberId);
				}
			}
		} catch (RemoteException remoteException) {
			// Without the member IDs the list cannot be built, so the screen shows a toast and
			// closes.
			Log.e("PlaceAlertsSettingsActivity", "Could not get member", remoteException);
			Toast.makeText(PlaceAlertsSettingsActivity.this, "Sorry, we're not able to show your Place alerts list at this time",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Both flags are reset before the loads start, so only callbacks from this round complete
		// the wait in refreshVisibility.
		alertsReady = 0;
		placesReady = 0;
		
		// refreshVisibility releases and nulls the loader once both results are in, so a later
		// call, for example from onRestart, creates a new one.
		if (geofenceLoader == null) {
			geofenceLoader = new GeofenceLoader(this, this);
		}
		
		// refreshVisibility waits for both flags, so either callback may arrive first.
		geofenceLoader.loadAlerts(null, myMemberId, false);
		geofenceLoader.loadPlaces(myMemberId, false);
		
		listView.getAdapter().notifyDataSetChanged();
	}

	private void setupViews() {
		TextView barTitle = (TextView) findViewById(R.id.top_bar_title);
		barTitle.setVisibility(View.VISIBLE);
		barTitle.setText(R.string.geofence_alerts_settings_title);
		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
		findViewById(R.id.up_button).setVisibility(View.GONE);
		findViewById(R.id.top_bar_checkable_layout).setVisibility(
				View.GONE);

		// Variable definitions
		noFamilyView = findViewById(R.id.no_family_layout);
		noPlacesView = findViewById(R.id.no_places_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		
		photoCache = new FamilyPhotoCache();

		listView = (AmazingListView) this.findViewById(R.id.lsComposer);

		// The header is inflated with the list as its parent, which supplies layout params, but it
		// is not attached to the list.
		listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.geofence_item_composer_header, listView, false));
		// Adding the Adapter
		listView.setAdapter(alertsAdapter = new AlertsAdapter(this, this, density));
		// Add Item Click Listener
		listView.setOnItemClickListener(alertsAdapter);
		
		listView.setCacheColorHint(Color.TRANSPARENT);
		alertsAdapter.setActivity(this);

		Button add = (Button) findViewById(R.id.add_member_button);
		add.setOnClickListener(new AddMemberClickListener(this));

		add = (Button) findViewById(R.id.add_place_button);
		add.setOnClickListener(new AddPlaceClickListener(this));
	}
	
	
	/**
	 * Left empty because clicks on the list go to alertsAdapter, which setupViews registers.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	}

	@Override
	public void onPlacesLoaded(List places) {
		// places may be null. If other members exist, refreshVisibility then shows the no-places
		// view.
		this.places = places;
		placesReady = 1;
		refreshVisibility();
	}

	/**
	 * For each other member, builds one alert per place. It uses the alert that onAlertsLoaded
	 * stored for that place if there is one; otherwise it makes a new alert with arriving on and
	 * departing off, owned by the active member. For example, three places P1 to P3 with a loaded
	 * alert only for P2 give [new P1, loaded P2, new P3], each with its place set.
	 */
	private void buildAlertGroups() {
		try {
			myMemberId = getService()
					.getActiveFamilyMemberID();
			
			for (String otherMemberId : (Set<String>)otherMemberIds.keySet()) {
				if (!otherMemberId.equalsIgnoreCase(myMemberId)) {
					List familyMembers = new ArrayList();
					FamilyMember member = getService().getFamilyMember(otherMemberId);
					familyMembers.add(member);
					
					Pair pair = new Pair(member, new ArrayList());
					
					if (alertsByMember.containsKey(member.getUserID())) {
						Map existingAlerts = (Map)alertsByMember.get(member.getUserID());
						
						if (places != null) {
							for (GeofencePlace place : (List<GeofencePlace>)places) {
								if (existingAlerts.containsKey(place.getPlaceId())) {
									GeofenceAlert alert = (GeofenceAlert)existingAlerts.get(place.getPlaceId());
									alert.setPlace(place);
									((List)pair.second).add(alert);
								} else {
									GeofenceAlert alert = new GeofenceAlert();
									alert.setGeoplaceId(place.getPlaceId());
									// Default arrive on
									alert.setArriving(true);
									alert.setDeparting(false);
									alert.setObservedUserId(member.getUserID());
									alert.setOwnerUserId(myMemberId);
									alert.setPlace(place);
									((List)pair.second).add(alert);
								}
							}
						}
					} else {
						for (GeofencePlace place : (List<GeofencePlace>)places) {
							GeofenceAlert alert = new GeofenceAlert();
							alert.setGeoplaceId(place.getPlaceId());
							// Default arrive on
							alert.setArriving(true);
							alert.setDeparting(false);
							alert.setObservedUserId(member.getUserID());
							alert.setOwnerUserId(myMemberId);
							alert.setPlace(place);
							((List)pair.second).add(alert);
						}
	
					}
					
					// Pairs are appended, not replaced, since memberAlerts is only reset in
					// onServiceConnected.
					memberAlerts.add(pair);
				}
			}
			
			listView.getAdapter().notifyDataSetChanged();
		} catch (RemoteException remoteException) {
			Log.e("PlaceAlertsSettingsActivity", "Could complete handling of geofence places result", remoteException);
		} catch (NullPointerException ex) {
			// A null member, or null places for a member with no loaded alerts, ends the grouping
			// early. Pairs added so far stay, and refreshVisibility still picks a view.
			Log.e("PlaceAlertsSettingsActivity", "Could complete handling of geofence places result", ex);
		}
	}

	@Override
	public void onAlertsLoaded(List alerts) {
		if (alerts != null) {
			for (GeofenceAlert alert : (List<GeofenceAlert>)alerts) {
				// Alerts for the active member or for anyone outside otherMemberIds are dropped. A
				// later alert for the same member and place replaces the earlier one.
				if (otherMemberIds.containsKey(alert.getObservedUserId())) {
					
					if (alertsByMember.containsKey(alert.getObservedUserId())) {
						Map existingAlerts = (Map)alertsByMember.get(alert.getObservedUserId());
						existingAlerts.put(alert.getGeoplaceId(), alert);
					} else {
						Map existingAlerts = new HashMap();
						existingAlerts.put(alert.getGeoplaceId(), alert);
						alertsByMember.put(alert.getObservedUserId(), existingAlerts);
					}
				}
				
			}
		}
		
		// Set even when alerts is null, so an empty load does not hold back the screen.
		alertsReady = 1;
		refreshVisibility();
	}

	@Override
	public void onViolation(GeofenceViolation violation) {
		// We don't deal with Violations here!
	}
	
	private void refreshVisibility() {
		// Acts only when both loads have reported. The loader is released first because both of
		// its results are already in.
		if (alertsReady == 1 && placesReady == 1 || alertsReady == 2 && placesReady == 2) {
			geofenceLoader.release();
			geofenceLoader = null;
			
			buildAlertGroups();
		
			// The no-family view takes precedence over the no-places view.
			if (otherMemberIds.isEmpty()) {
				listView.setVisibility(View.GONE);
				noFamilyView.setVisibility(View.VISIBLE);
				noPlacesView.setVisibility(View.GONE);
			} else if (places == null || places.size() == 0) {
				listView.setVisibility(View.GONE);
				noFamilyView.setVisibility(View.GONE);
				noPlacesView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				noFamilyView.setVisibility(View.GONE);
				noPlacesView.setVisibility(View.GONE);
			}
			progressBar.setVisibility(View.GONE);
		}
	}	

	@Override
	protected void onRestart() {
		super.onRestart();
		// The foreground event is logged only when this is the current activity and the activity
		// count is zero.
		if (isCurrentActivity(PlaceAlertsSettingsActivity.class)
				&& getActivityCount() == 0) {
			Metrics.event("apptoforeground");
		}
		// Back from Add place or elsewhere: the places and alerts are loaded again.
		if (getService() != null) {
			onServiceConnected();
		}
	}


	/** Only a field holds this type. */
	static class AlertsRequest {
	}

	/** Opens the add-member screen. */
	static class AddMemberClickListener implements View.OnClickListener {
		private final Activity activity;

		AddMemberClickListener(Activity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.startActivity(new Intent(activity, AddFamilyActivity.class));
		}
	}

	/** Opens the screen that adds a place of the active member. */
	static class AddPlaceClickListener implements View.OnClickListener {
		private final PlaceAlertsSettingsActivity activity;

		AddPlaceClickListener(PlaceAlertsSettingsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent intent = new Intent(activity, AddPlaceActivity.class);
			// myMemberId is read when the button is clicked, and it is null until
			// onServiceConnected has run.
			intent.putExtra("com.miritec.ui.MEMBER_ID", activity.myMemberId);
			activity.startActivity(intent);
		}
	}
}
