/*
 * Shows a saved place on a map, above a list of the family's other members whose alerts for that
 * place can be set, with buttons to edit the place and add a member. onCreate reads the place and
 * member id from the intent, onResume rebuilds the views and the alert adapter, and onStart binds
 * the service. Binding leads to onServiceConnected, which draws the place and asks the loader for
 * alerts; onAlertsLoaded then fills the member list and decides whether the edit button shows.
 * Results 112, 114 and 115 from AddPlaceActivity, and Done, are passed up to the caller.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.miritec.android.api.geofence.loader.GeofenceLoader;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPlaceAlertsActivity extends BaseMapActivity implements AdapterView.OnItemClickListener, GeofenceListener {

	ZoneMapView mapView;
	private ListView alertList;
	PlacesOverlay placeOverlay;
	GeofencePlace place;
	private GeofenceLoader geofenceLoader;

	/**
	 * The same list object is handed to each new adapter, so members added in onAlertsLoaded
	 * appear after notifyDataSetChanged.
	 */
	private List members = new ArrayList();
	/**
	 * Alerts keyed by observed user id, also shared with the adapter; a later alert for the same
	 * user replaces the earlier one.
	 */
	private Map alertsByMember = new HashMap<String, GeofenceAlert>();
	private List sections = new ArrayList();
	private AlertMemberAdapter alertAdapter;
	private Drawable starIcon;
	private TextView titleBar;
	/**
	 * From the MEMBER_ID extra, otherwise the active member once the service connects; rows for
	 * this member are left out of the list.
	 */
	String memberId;

	public static int stateIdle = 1;
	public static int stateBusy = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_geofence_alerts);

		titleBar = (TextView) findViewById(R.id.txt_backtitle);
		titleBar.setVisibility(View.GONE);

		String backTitle = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
		if (TextUtils.isEmpty(backTitle)) {
		}
		if (getIntent().hasExtra("com.miritec.ui.MEMBER_ID")) {
			memberId = getIntent().getStringExtra("com.miritec.ui.MEMBER_ID");
		}
		if (getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			place = getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
		}
	}

	@Override
	protected void onResume() {
		// The progress bar shows on every resume and is hidden only at the end of onAlertsLoaded.
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		bar.setVisibility(View.VISIBLE);
		// Views are rebuilt on every resume, which makes a new adapter before onServiceConnected runs.
		setupViews();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	   * Propagates results from child screens and recenters the map on the place.
	   *
	   * @param requestCode requestCode.
	   * @param resultCode resultCode.
	   * @param data data.
	   */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 112 is passed on without its data and 114 with it; both close this screen.
		if (resultCode == 112) {
			setResult(112); // propagate
			finish();
		} else if (resultCode == 114) {
			setResult(resultCode, data); // propagate
			finish();
		} else if (resultCode == 115) { // update zone
			// A save (115) swaps in the edited place and refocuses the map, but this screen stays
			// open.
			if (data.hasExtra("com.miritec.ui.PLACE_OBJECT")) {
				place = data.getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
			}
			if (place != null) {
				// As below, the result can come before onResume has set up views.
				if (mapView == null) {
					setupViews();
				}
				MapController controller = mapView.getController();
				controller.animateTo(place.getPoint());
				mapView.correctZoomLevel(place.getRadius());
			}
			setResult(resultCode, data); // propagate
		} else {
			if (place != null) {
				if (mapView == null) {
					setupViews();
				}
				MapController controller = mapView.getController();
				controller.animateTo(place.getPoint());
				mapView.correctZoomLevel(place.getRadius());
			}
			// Any other result, such as 201 when the user backs out of AddPlaceActivity, becomes
			// 200 and keeps the screen open.
			setResult(200);
		}
	}

	/**
	 * Each call makes a new adapter with the current place and memberId but the same members and
	 * alertsByMember collections, and sets up a pan listener that does nothing.
	 */
	private void setupViews() {

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		alertList = (ListView) findViewById(R.id.alertListView);
		EditPlacePanZoomListener panZoomListener = new EditPlacePanZoomListener(this);
		mapView = (ZoneMapView) this.findViewById(R.id.zoneMapView);
		mapView.setOnPanAndZoomListener(panZoomListener);

		FamilyPhotoCache cache = new FamilyPhotoCache();
		alertAdapter = new AlertMemberAdapter(this, R.layout.geofence_item_composer,
				members, outMetrics.density, cache, place, alertsByMember, memberId);
		alertList.setAdapter(alertAdapter);
		Button addPlaceBtn = (Button) this.findViewById(R.id.btn_done);
		addPlaceBtn.setOnClickListener(new DoneClickListener(this));

		// Done is hidden when the screen was opened from the map (ORIGINATING_VIEW 116) or under
		// request code 115, and shown otherwise.
		if (this.hasIntExtra("com.miritec.ui.ORIGINATING_VIEW", 116)) {
			addPlaceBtn.setVisibility(View.GONE);
		} else if (this.hasIntExtra("com.miritec.ui.REQUEST_CODE", 115)) {
			addPlaceBtn.setVisibility(View.GONE);
		} else {
			addPlaceBtn.setVisibility(View.VISIBLE);
		}

		starIcon = getResources().getDrawable(android.R.drawable.star_off);
		starIcon.setAlpha(0);

		if (place != null) {
			MapController controller = mapView.getController();
			controller.animateTo(place.getPoint());
		}

		final ZoneMapView mapView = (ZoneMapView) findViewById(R.id.zoneMapView);
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new EditMapLayoutListener(this, mapView));
		if (place != null) titleBar.setText(place.getName());
		View addMemberBtn = this.findViewById(R.id.add_member_button);
		addMemberBtn.setOnClickListener(new AddMemberClickListener(this));

	}

	/**
	 * The hasExtra check matters because getIntExtra falls back to 0, which would otherwise match
	 * an expected value of 0 when the extra is missing.
	 */
	private boolean hasIntExtra(String name, int expectedValue) {
		if (this.getIntent().hasExtra(name)
				&& this.getIntent().getIntExtra(name, 0) == expectedValue) return true;
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent i = new Intent();
		i.setAction(Life360Service.getServiceFullName(this));
		// Binds the family service here; onServiceConnected runs once the service connects.
		bindService(i, this, Context.BIND_AUTO_CREATE);
		if (this.hasIntExtra("com.miritec.ui.ORIGINATING_VIEW", 117)) {
			Metrics.event("geofence-edit-frommenu");
		} else if (this.hasIntExtra("com.miritec.ui.ORIGINATING_VIEW", 116)) {
			Metrics.event("geofence-edit-frommap");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Metrics.stopFlurry(this);
	}

	/**
	 * Does nothing without a place. Otherwise it clears the members, adds a location overlay and
	 * the place overlay to the map, gives the adapter the place and a member id if it has none,
	 * and starts loadAlerts, which answers through onAlertsLoaded. A RemoteException or
	 * NullPointerException in this setup logs and closes the screen.
	 */
	@Override
	protected void onServiceConnected() {
		try {
			if (place != null) {
				sections = new ArrayList();
				members.clear();

				placeOverlay = new PlacesOverlay(starIcon, this);
				List overlays = mapView.getOverlays();
				placeOverlay.clear();
				MyLocationOverlay currentLocationOverlay =
						new MyLocationOverlay(this, mapView);
				mapView.getOverlays().add(currentLocationOverlay);
				PlaceOverlayItem item = new PlaceOverlayItem(place);
				item.setMarker(PlacesOverlay.getPlaceMarker(this, place));
				placeOverlay.setItem(item);
				overlays.add(placeOverlay);
				mapView.invalidate();
				alertAdapter.setPlace(place);
				if (memberId == null) memberId = getService().getActiveFamilyMemberID();
				if (TextUtils.isEmpty(alertAdapter.getMemberId())) {
					alertAdapter.setMemberId(memberId);
				}
				if (geofenceLoader == null) {
					geofenceLoader = new GeofenceLoader(this, this);
				}
				geofenceLoader.loadAlerts(place.getPlaceId(), memberId, false);
			}
		} catch (RemoteException ex) {
			Log.e("EditPlaceAlertsActivity", "Could not get member", ex);
			finish();
		} catch (NullPointerException ex) {
			Log.e("EditPlaceAlertsActivity", "Could not get member", ex);
			finish();
		}
	}

	/*
	 * ListView.OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
	}

	@Override
	public void onAlertsLoaded(List alerts) {

		sections = new ArrayList();
		if (alerts != null) {
			for (Object obj : alerts) {
				GeofenceAlert alert = (GeofenceAlert) obj;
				// alertsByMember is never cleared, so alerts from an earlier load stay unless a
				// new alert for the same user replaces them.
				alertsByMember.put(alert.getObservedUserId(), alert);
			}
		}
		// Populate/refresh list view with family member details
		try {
			lifeService = getService();
			// Without a service the toast shows, the loader is released and the method returns, so
			// the progress bar stays visible.
			if (lifeService == null) {
				String text = getString(R.string.server_fail);
				Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
				geofenceLoader.release();
				geofenceLoader = null;
				return;
			}
			List<String> memberIds = lifeService.getFamilyUserIDs();
			if (memberIds == null) memberIds = new ArrayList<String>();

			// Check whether any other family members have been added yet
			if (memberIds != null && memberIds.size() > 1) {
				LinearLayout noFamilyMembers = (LinearLayout) findViewById(R.id.txt_noFamilyMembers);
				noFamilyMembers.setVisibility(View.GONE);
				LinearLayout notifyMeZones = (LinearLayout) findViewById(R.id.txt_notifyMeWhen);
				notifyMeZones.setVisibility(View.VISIBLE);
			} else {
				LinearLayout noFamilyMembers = (LinearLayout) findViewById(R.id.txt_noFamilyMembers);
				noFamilyMembers.setVisibility(View.VISIBLE);
				LinearLayout notifyMeZones = (LinearLayout) findViewById(R.id.txt_notifyMeWhen);
				notifyMeZones.setVisibility(View.GONE);
			}

			Map familyById = new HashMap();
			for (String id : memberIds) {
				// Make sure we don't add the logged in user
				FamilyMember m = getService().getFamilyMember(id);
				// Ids are compared ignoring case. Every other member gets a row and a one-member
				// section; this member's entry only sets up the edit button.
				if (!m.getUserID().equalsIgnoreCase(memberId)) {
					familyById.put(m.getUserID(), m);
					this.members.add(m);
					Pair sec = new Pair(m.getFullName(), new ArrayList());
					((List) sec.second).add(m);
					sections.add(sec);
				} else {
					// our member edit
					Button editPlaceBtn = (Button) findViewById(R.id.btn_edit_place);
					// Only admins and the place's owner see the button; for anyone else it is made
					// invisible, which still keeps its space in the layout.
					if (!m.isAdmin() && !place.getOwnerUserId().equalsIgnoreCase(m.getUserID())) {
						editPlaceBtn.setVisibility(View.INVISIBLE);
					} else {
						editPlaceBtn.setVisibility(View.VISIBLE);
					}
					editPlaceBtn.setOnClickListener(new EditPlaceClickListener(this, m));
				}
			}
		} catch (RemoteException e1) {
			Log.e("EditPlaceAlertsActivity", "Could not get member", e1);
		}
		// The adapter is told the members changed, and the loader is released and cleared so the
		// next onServiceConnected creates a new one.
		alertAdapter.notifyDataSetChanged();
		geofenceLoader.release();
		geofenceLoader = null;
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		bar.setVisibility(View.GONE);
		View addMemberBtn = this.findViewById(R.id.add_member_button);
		addMemberBtn.setOnClickListener(new AddMemberAfterLoadClickListener(this));
	}

	@Override
	public void onViolation(GeofenceViolation violation) {
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPlacesLoaded(List places) {

	}


	/** The map here only shows the place. */
	static class EditPlacePanZoomListener implements PanAndZoomListener {
		EditPlacePanZoomListener(EditPlaceAlertsActivity activity) {
		}

		public void onTouched() {}

		public void onTouchMove() {}

		public void onPanReleased() {}

		public void onMapMoving() {}

		public void onMapStopped() {}

		public void onZoomChanged() {}

		public void onPanStarted() {}

		public void onPanEnded() {}
	}

	/** Once the map is laid out, zooms so the place's circle fits. */
	static class EditMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final EditPlaceAlertsActivity activity;
		private final ZoneMapView mapView;

		EditMapLayoutListener(EditPlaceAlertsActivity activity, ZoneMapView mapView) {
			this.activity = activity;
			this.mapView = mapView;
		}

		/**
		 * Removing itself first makes this run once per listener; setupViews adds a new one on
		 * every resume, so it runs after each resume's next layout.
		 */
		public void onGlobalLayout() {
			mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			mapView.getController().setZoom(16);
			if (activity.place != null) mapView.correctZoomLevel(activity.place.getRadius());
		}
	}

	/** Saves the alerts as ticked and closes. */
	static class DoneClickListener implements View.OnClickListener {
		private final EditPlaceAlertsActivity activity;

		DoneClickListener(EditPlaceAlertsActivity activity) {
			this.activity = activity;
		}

		/**
		 * Saves whatever alerts the adapter holds and returns RESULT_OK straight away, without
		 * waiting for the save.
		 */
		public void onClick(View v) {
			new GeofenceLoader(activity, activity).saveAlerts(activity.alertAdapter.getAlerts());
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}

	/** Opens the add-member screen. */
	static class AddMemberClickListener implements View.OnClickListener {
		private final EditPlaceAlertsActivity activity;

		AddMemberClickListener(EditPlaceAlertsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.startActivity(new Intent(activity, AddFamilyActivity.class));
		}
	}

	/**
	 * Acts exactly like its parent; onAlertsLoaded puts this one on the add-member button once
	 * loading ends.
	 */
	static class AddMemberAfterLoadClickListener extends AddMemberClickListener {
		AddMemberAfterLoadClickListener(EditPlaceAlertsActivity activity) {
			super(activity);
		}
	}

	/** Opens the place for editing; its result comes back as 114 (deleted) or 115 (saved). */
	static class EditPlaceClickListener implements View.OnClickListener {
		private final EditPlaceAlertsActivity activity;
		private final FamilyMember member;

		EditPlaceClickListener(EditPlaceAlertsActivity activity, FamilyMember member) {
			this.activity = activity;
			this.member = member;
		}

		/**
		 * The PLACE_OBJECT extra opens AddPlaceActivity in edit mode, and the member id passed is
		 * that of this screen's own member entry.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(activity, AddPlaceActivity.class);
			intent.putExtra("com.miritec.ui.PLACE_OBJECT", activity.place);
			intent.putExtra("com.miritec.ui.MEMBER_ID", member.getUserID());
			activity.startActivityForResult(intent, 115);
		}
	}
}
