/*
 * Lets the user choose a geofence place's centre and radius on a map, either for a new place or
 * for an existing one passed in the PLACE_OBJECT extra. initViews builds the place from that
 * extra, from the last known location or from a zero Location. After that the pan listener, the
 * address search, the my-location button and the first location broadcast move it, and the radius
 * bar sets one of five radii. Once the service connects, the member's other places are loaded into
 * a second overlay. Saving returns the place to the caller as 115 or opens
 * EditPlaceAlertsActivity, whose return becomes 112; deleting returns 114.
 */
package com.miritec.android.ui.zonealerts;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.miritec.android.api.geofence.loader.GeofenceLoader;
import com.miritec.android.safetymap.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.ui.BaseMapActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddPlaceActivity extends BaseMapActivity implements GeofenceListener {
	ZoneMapView mapView;
	CurrentPlaceOverlay placeOverlay;
	GeofencePlace place = null;
	PlacesOverlay resultsOverlay;
	/**
	 * Five radii in metres, chosen by radius bar steps 0 to 4; index 1 is the radius every new or
	 * relocated place starts with, and labels show the value times 3.28 as feet.
	 */
	private float[] radii = new float[] { 152.4f, 304.8f, 804.672f, 1609.344f, 3218.688f };
	private float radius = 25.0f; // default
	/**
	 * The step the bar snaps back to when the user lets go of it.
	 */
	private int radiusIndex = 1; // default
	private TextView titleBar;
	boolean pendingSave = false;
	EditText addressField;
	private GeofenceLoader geofenceLoader;
	private Drawable starIcon;
	/**
	 * Stays "" unless the MEMBER_ID extra or onServiceConnected fills it; placeAtLocation stores
	 * it in each place it builds.
	 */
	private String memberId = "";
	/**
	 * The member's other places keyed by id, with the place being edited left out; onPlacesLoaded
	 * draws them.
	 */
	Map placesById = new HashMap<String, GeofencePlace>();
	private static int stateIdle = 0;
	private static int stateBusy = 1;
	private LocationReceiver locationReceiver;
	boolean locationActive;
	/**
	 * Set by the first location broadcast that is accepted, so later fixes no longer move the
	 * place.
	 */
	boolean hasLocation = false;
	private int pendingState = stateIdle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.add_your_zone);

		// The result the caller gets when the screen closes through back or Cancel, since those
		// paths only call finish.
		setResult(201);

		initViews();
		// The receiver listens for the same action that getLocationIntent puts in the pending
		// intent given to the service, so service location updates arrive here as broadcasts.
		locationReceiver = new LocationReceiver(this);
	    IntentFilter filter = new IntentFilter("com.miritec.android.ui.LOCATION_ACTION");
	    registerReceiver(locationReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (locationReceiver != null) {
			try {
				unregisterReceiver(locationReceiver);
			} catch (IllegalArgumentException e) {
			    // receiver was not registered
			}
		}
		super.onDestroy();
	}

	/**
	 * Once the service is bound, fills memberId with the active member when no extra gave one,
	 * shows that member's location for a new place (empty id), and asks for the member's places
	 * with loadPlaces. It also registers for location updates, so a new place can jump to the
	 * first fix.
	 */
	@Override
	protected void onServiceConnected() {
		try {
			FamilyMember currentUser = getService().getActiveFamilyMember();
			if (TextUtils.isEmpty(memberId)) {
				memberId = currentUser.getUserID();
			}
			if (TextUtils.isEmpty(place.getPlaceId())) {
				showMemberLocation(currentUser);
			}
			if (geofenceLoader == null) {
				geofenceLoader = new GeofenceLoader(this, this);
			}
			// The answer comes back through onPlacesLoaded, which releases the loader and clears
			// the field.
			geofenceLoader.loadPlaces(memberId, true);
			if (!locationActive)
				lifeService.addLocationListener(getLocationIntent(PendingIntent.FLAG_CANCEL_CURRENT));
		} catch (RemoteException e) {
			Log.e("AddPlaceActivity", e.getMessage());
		}
	}

	/**
	 * Every call uses request code 0 and the same action, so FLAG_NO_CREATE finds the pending
	 * intent already handed to the service, and FLAG_CANCEL_CURRENT replaces it with a fresh one.
	 */
	private PendingIntent getLocationIntent(int flags) {
		return PendingIntent.getBroadcast(this, 0, new Intent("com.miritec.android.ui.LOCATION_ACTION"), flags);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			Metrics.event("geofence-addplace");
		} else {
			Metrics.event("geofence-editplace");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling the found pending intent stops the service's broadcasts while the screen is
		// hidden; onResume registers a new one.
		PendingIntent intent = getLocationIntent(PendingIntent.FLAG_NO_CREATE);

		// null when listener is not active
		if (intent != null) intent.cancel();

		setActivityVisible(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PendingIntent intent = getLocationIntent(PendingIntent.FLAG_NO_CREATE);
		if (lifeService == null) {
			// not connected to service
		} else {
			// else, flag valid, and we need to re-activate
			if (intent == null) {
				// Only reached when the lookup found nothing, meaning onPause cancelled the
				// earlier intent; a service that is not yet bound is handled by onServiceConnected
				// instead.
				try {
					lifeService.addLocationListener(getLocationIntent(PendingIntent.FLAG_CANCEL_CURRENT));
				} catch (RemoteException e) {
					Log.e("AddPlaceActivity", "Unable to setup location", e);
				}
			}
		}
		setActivityVisible(this, true);
	}

	private void updateTitle() {
		if (getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			titleBar.setText(getResources().getString(R.string.edit_place));
		} else {
			titleBar.setText(getResources().getString(R.string.add_place));
		}
	}

	/**
	 * Order matters here: memberId is read before the place is built because GeofencePlace takes
	 * it, and both branches must leave place set because the reverse lookup and the delete dialog
	 * below read it.
	 */
	private void initViews() {
		titleBar = (TextView) findViewById(R.id.txt_backtitle);
		titleBar.setVisibility(View.GONE);
		updateTitle();

		mapView = (ZoneMapView) findViewById(R.id.zoneMapView);

		// With an alpha of 0 this drawable is invisible wherever the two overlays draw it.
		starIcon = getResources().getDrawable(android.R.drawable.star_off);
		starIcon.setAlpha(0);

		placeOverlay = new CurrentPlaceOverlay(starIcon, this);
		resultsOverlay = new PlacesOverlay(starIcon, this);

		addressField = (EditText) findViewById(R.id.edit_address);

		if (getIntent().hasExtra("com.miritec.ui.MEMBER_ID")) {
			memberId = getIntent().getStringExtra("com.miritec.ui.MEMBER_ID");
		}
		initRadiusBar();

		// Are we creating a new place or editing an existing place ?
		if (!getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			setTitle(R.string.geofence_add_your_place);
			// getLastKnownLocation can give null, in which case placeAtLocation changes nothing.
			placeAtLocation(LocationDispatch.getLastKnownLocation(this));
			// With no last known location the place starts on the map's centre, which it follows.
			if (place == null) placeAtLocation(new Location("geofence"));
		} else {
			setTitle(R.string.geofence_edit_your_place);
			place = getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
			if (place != null) centerMap(place.getLocation(), 0);
			EditText et = (EditText) findViewById(R.id.edit_zone_name);
			et.setText(place.getName());
			et.setSelection(place.getName().length());
			placeOverlay.clear();
			PlaceOverlayItem item = new PlaceOverlayItem(place);
			placeOverlay.setItem(item);
			mapView.getOverlays().add(placeOverlay);
			mapView.invalidate();
		}
		if (place.getPoint() != null) new ReverseGeocodeTask(this).execute(place.getPoint());

		AddPlacePanZoomListener panZoomListener = new AddPlacePanZoomListener(this);
		mapView.setOnPanAndZoomListener(panZoomListener);

		TextView tipText = (TextView) findViewById(R.id.tipTextView);
		tipText.setText(Html.fromHtml("<b>Enter an address</b> or <b>drag the map</b> to find your Place"));

		/** Set a click listener for search button **/
		Button searchBtn = (Button) findViewById(R.id.searchButton);
		searchBtn.setOnClickListener(new SearchClickListener(this));

		/** Set a click listener for cancel button **/
		Button cancelBtn = (Button) findViewById(R.id.cancelButton);
		cancelBtn.setOnClickListener(new CancelClickListener(this));

		/** Set a click listener for save button **/
		Button saveBtn = (Button) findViewById(R.id.saveButton);
		saveBtn.setOnClickListener(new SaveClickListener(this));

		/** Set a click listener for delete button **/
		DeleteDialogClickListener dlgClick = new DeleteDialogClickListener(this);
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
		// The message is built once, so it shows the name the place had when the screen opened
		// even after the name field changes.
		deleteDialog.setMessage("Are you sure you want to delete " + place.getName() + "?").setPositiveButton("Yes", dlgClick).setNegativeButton("No", dlgClick);
		Button deleteBtn = (Button) findViewById(R.id.deleteButton);
		deleteBtn.setOnClickListener(new DeleteClickListener(this, deleteDialog));

		// A new place gets Cancel and an edited place gets Delete, never both.
		if (!getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			cancelBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
		} else {
			cancelBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
		}

		Button myLocBtn = (Button) findViewById(R.id.myLocationButton);
		myLocBtn.setOnClickListener(new MyLocationClickListener(this));

		EditText txtPlaceName = (EditText) findViewById(R.id.edit_zone_name);
		txtPlaceName.setOnEditorActionListener(new PlaceNameEditorActionListener(this));

		addressField.setOnEditorActionListener(new AddressEditorActionListener(this));

		// The listener removes itself after the first layout, so centring and zooming to fit the
		// radius happen once.
		final ZoneMapView mapView = (ZoneMapView) findViewById(R.id.zoneMapView);
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, mapView));

		final View mainLayout = findViewById(R.id.addYourZoneMainLayout);
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MainLayoutListener(this, mainLayout));

	}

	/**
	 * Packs the current place as a parcel under PLACE_OBJECT and sets result 112; onActivityResult
	 * calls it when the alerts screen returns from request 112, whatever code it returned.
	 */
	final void returnPlaceResult() {
		Log.d("AddPlaceActivity", "setResult(3):112");
		Intent returnIntent = new Intent(this, AddPlaceActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("com.miritec.ui.PLACE_OBJECT", place);
		returnIntent.putExtras(extras);
		setResult(112, returnIntent);
	}

	/**
	 * GeoPoint holds microdegrees, so dividing by 1E6 gives degrees; for example 37774900 becomes
	 * 37.7749. Only the place's Location is changed: the radius, the overlay item and the name
	 * stay as they are, and a null point is ignored.
	 */
	private void moveToPoint(GeoPoint point) {
		if (point != null) {
			place.getLocation().setLatitude(point.getLatitudeE6() / 1E6);
			place.getLocation().setLongitude(point.getLongitudeE6() / 1E6);
		}
	}
	
	/**
	 * Builds a new GeofencePlace that keeps the old id and name but always resets the radius to
	 * radii[1]. For example, a 1609.344 m place moved here becomes 304.8 m. It then redraws the
	 * place overlay; a null location leaves place untouched, even when it is still null.
	 */
	private void placeAtLocation(Location loc) {
		if (loc != null) {
			if (place == null) {
				place = new GeofencePlace("", "", loc, getRadii()[1], memberId);
			} else {
				place = new GeofencePlace(place.getPlaceId(), place.getName(), loc, getRadii()[1], memberId);
			}
			placeOverlay.clear();
			PlaceOverlayItem placeItem = new PlaceOverlayItem(place);
			placeOverlay.setItem(placeItem);
			mapView.getOverlays().add(placeOverlay);
			mapView.invalidate();
		}
	}

	/**
	 * The bar runs 0 to 100 with one radius each 25, so index i sits at progress 25*i. An edited
	 * radius matches a step within 10 m either way; 300 matches 304.8 and sets progress 25 with a
	 * label of (int)(3.28*300) = 984. When no radius matches, the bar stays at 0 and the label is
	 * left unset.
	 */
	private void initRadiusBar() {
		SeekBar seekbar = (SeekBar) findViewById(R.id.zone_seekbar);
		seekbar.setMax(100);
		if (getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			GeofencePlace place = getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
			int i = 0;
			for (i = 0; i < getRadii().length; i++) {
				if (getRadii()[i] - 10.0 <= place.getRadius() && place.getRadius() <= getRadii()[i] + 10.0) {
					seekbar.setProgress(25 * i);
					TextView radiusText = (TextView) findViewById(R.id.txt_radius);
					radiusText.setText(Utils.formatAccuracy((int)(3.28f*place.getRadius())));
					break;
				}
			}
		} else {
			seekbar.setProgress(25);
			TextView radiusText = (TextView) findViewById(R.id.txt_radius);
			radiusText.setText(Utils.formatAccuracy((int)(3.28f*getRadii()[1])));
		}

		RadiusSeekBarListener radiusListener = new RadiusSeekBarListener(this);
		seekbar.setOnSeekBarChangeListener(radiusListener);

	}

	/**
	 * level only acts as a switch: any non-zero value sets zoom 16 and 0 keeps the current zoom. A
	 * null location skips centring but can still zoom.
	 */
	private void centerMap(Location location, int level) {

		MapController controller = mapView.getController();
		if (location != null) {
			GeoPoint gLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			Log.d("AddPlaceActivity", "setCenter lat:" + location.getLatitude() + " long:" + location.getLongitude());
			controller.setCenter(gLocation);
		}
		if (level != 0) controller.setZoom(16);

	}

	/**
	 * Centres and zooms on the member's last reported location when there is one, and adds the
	 * place overlay either way.
	 */
	private void showMemberLocation(FamilyMember member) {
		GeoPoint location = null;

		Location memberLocation = member.getLocation();
		if (memberLocation != null) {
			centerMap(memberLocation, 16);
		}
		mapView.getOverlays().add(placeOverlay);
		mapView.postInvalidate();
		if (location != null) {
			new ReverseGeocodeTask(this).execute(location);
		}
	}

	final void showLookupError() {
		String text = getResources().getString(R.string.unable_to_lookup_address);
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/**
	 * The only child started here is the alerts screen under request 112. That request leads to a
	 * 112 result carrying the place, any other request code to 200, and the screen closes in both
	 * cases.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 112) {
			returnPlaceResult();
		} else {
			setResult(200);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Returns the array itself, so callers index it 0 to 4 and share any change made to it.
	 */
	public float[] getRadii() {
		return radii;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getRadiusIndex() {
		return radiusIndex;
	}

	public void setRadiusIndex(int radiusIndex) {
		this.radiusIndex = radiusIndex;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks whether a hardware keyboard is available
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds the results overlay from the member's places, without the one being edited, and
	 * gives each place the marker that PlacesOverlay.getPlaceMarker picks for it.
	 */
	@Override
	public void onPlacesLoaded(List places) {
		// A new place has an empty id, so nothing is left out for it.
		placesById = AddPlaceActivity.mapPlacesById(places, place.getPlaceId());
		resultsOverlay.clear();
		for (Object entry : placesById.keySet()) {

			String placeId = (String) entry;
			// place id will be the key, only 1 per
			GeofencePlace searchPlace = (GeofencePlace) placesById.get(placeId);
			PlaceOverlayItem item = new PlaceOverlayItem(searchPlace);

			item.setMarker(PlacesOverlay.getPlaceMarker(this, searchPlace));
			resultsOverlay.addItem(item);
		}
		mapView.getOverlays().add(resultsOverlay);
		mapView.invalidate();
		// The loader is released and cleared after each load, so onServiceConnected makes a fresh
		// one next time.
		geofenceLoader.release();
		geofenceLoader = null;
	}

	@Override
	public void onViolation(GeofenceViolation violation) {
	}

	@Override
	public void onAlertsLoaded(List alerts) {

	}

	/**
	 * Keys by place id. A later place with the same id replaces an earlier
	 * one. An empty or null exclude id removes nothing.
	 */
	public static Map mapPlacesById(List places, String excludePlaceId) {
		Map map = new HashMap<String, GeofencePlace>();
		// For example, places with ids "1", "2" and "1" again, with "2" excluded, give a single
		// entry: "1" mapped to the third place.
		for (Object obj : places) {
			GeofencePlace place = (GeofencePlace) obj;
			map.put(place.getPlaceId(), place);
		}
		if (!TextUtils.isEmpty(excludePlaceId)) {
			map.remove(excludePlaceId);
		}
		return map;
	}

	@Override
	public void finish() {
		super.finish();
	}


	/** Puts a new place at the first location the service reports and centres the map on it. */
	static class LocationReceiver extends BroadcastReceiver {
		private final AddPlaceActivity activity;

		LocationReceiver(AddPlaceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Location loc = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
			// Only the first fix counts, and only for a new place (empty id); an edited place is
			// never moved by location broadcasts.
			if (loc == null || activity.hasLocation || !TextUtils.isEmpty(activity.place.getPlaceId())) return;
			activity.hasLocation = true;
			activity.placeAtLocation(loc);
			activity.centerMap(loc, 16);
		}
	}

	/** The place follows the map's centre once the map stops moving. */
	static class AddPlacePanZoomListener implements PanAndZoomListener {
		private final AddPlaceActivity activity;

		AddPlacePanZoomListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		public void onMapStopped() {
			GeoPoint center = activity.mapView.getMapCenter();
			// Returns early when the centre already equals the place's point, for example after a
			// zoom with no pan, so no repeat lookup starts.
			if (center.equals(activity.place.getPoint())) return;
			activity.moveToPoint(center);
			new ReverseGeocodeTask(activity).execute(center);
		}

		public void onTouched() {}

		public void onTouchMove() {}

		public void onPanReleased() {}

		public void onMapMoving() {}

		public void onZoomChanged() {}

		public void onPanStarted() {}

		public void onPanEnded() {}
	}

	/** Finds the typed address and moves the place and the map there. */
	static class SearchClickListener implements View.OnClickListener {
		private final AddPlaceActivity activity;

		SearchClickListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The Geocoder lookup runs off the UI thread and asks for at most one match; an empty
			// result and an IOException both end as null, which shows the lookup error toast.
			new AsyncTask<String, Void, Address>() {
				@Override
				protected Address doInBackground(String... address) {
					try {
						List<Address> found = new Geocoder(activity).getFromLocationName(address[0], 1);
						return found.isEmpty() ? null : found.get(0);
					} catch (IOException e) {
						return null;
					}
				}

				@Override
				protected void onPostExecute(Address address) {
					if (address == null) {
						activity.showLookupError();
						return;
					}
					// Degrees times 1E6, cast to int, give microdegrees; 51.5074 becomes 51507400.
					// The cast truncates toward zero.
					GeoPoint point = new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6));
					activity.moveToPoint(point);
					// Only the centre changes here; the zoom and the radius stay as they are.
					activity.mapView.getController().setCenter(point);
				}
			}.execute(activity.addressField.getText().toString());
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final AddPlaceActivity activity;

		CancelClickListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * Saves the place under its name and radius. A new place goes on to its alerts (request 112);
	 * an edited one is returned under 115.
	 */
	static class SaveClickListener implements View.OnClickListener {
		private final AddPlaceActivity activity;

		SaveClickListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		/**
		 * Stores the trimmed name on the shared place object and calls savePlace. The result is
		 * set straight after that call, with nothing here waiting for the save to finish. The
		 * screen started with a place extra is in edit mode, so it returns 115; otherwise it stays
		 * open until the alerts screen returns.
		 */
		public void onClick(View v) {
			GeofencePlace place = activity.place;
			place.name = ((EditText) activity.findViewById(R.id.edit_zone_name)).getText().toString().trim();
			new GeofenceLoader(activity, activity).savePlace(place);
			Intent intent = new Intent();
			intent.putExtra("com.miritec.ui.PLACE_OBJECT", place);
			intent.putExtra("com.miritec.ui.MEMBER_ID", activity.memberId);
			if (activity.getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")) {
				activity.setResult(115, intent);
				activity.finish();
			} else {
				// setClass reuses the same intent, so the alerts screen gets the place and
				// memberId extras.
				activity.startActivityForResult(intent.setClass(activity, EditPlaceAlertsActivity.class), 112);
			}
		}
	}

	/** Moves the place and the map to the phone's last known location. */
	static class MyLocationClickListener implements View.OnClickListener {
		private final AddPlaceActivity activity;

		MyLocationClickListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// With no last known location the button does nothing; otherwise it moves the place
			// without changing the zoom (level 0).
			Location loc = LocationDispatch.getLastKnownLocation(activity);
			if (loc == null) return;
			activity.moveToPoint(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)));
			activity.centerMap(loc, 0);
		}
	}

	static class DeleteClickListener implements View.OnClickListener {
		private final AlertDialog.Builder dialog;

		DeleteClickListener(AddPlaceActivity activity, AlertDialog.Builder dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.show();
		}
	}

	/** Yes deletes the place with its alerts and returns 114. */
	static class DeleteDialogClickListener implements DialogInterface.OnClickListener {
		private final AddPlaceActivity activity;

		DeleteDialogClickListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		/**
		 * The No button only closes the dialog.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) return;
			new GeofenceLoader(activity, activity).deletePlace(activity.place);
			activity.setResult(114);
			activity.finish();
		}
	}

	/** Done on the name goes on to the address. */
	static class PlaceNameEditorActionListener implements TextView.OnEditorActionListener {
		private final AddPlaceActivity activity;

		PlaceNameEditorActionListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		/**
		 * Returns true for every action id, so the keyboard action never does anything but move
		 * focus.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			activity.addressField.requestFocus();
			return true;
		}
	}

	/** Done on the address searches for it. */
	static class AddressEditorActionListener implements TextView.OnEditorActionListener {
		private final AddPlaceActivity activity;

		AddressEditorActionListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			new SearchClickListener(activity).onClick(v);
			return true;
		}
	}

	/** Once the map is laid out, zooms so the place's circle fits. */
	static class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final AddPlaceActivity activity;
		private final ZoneMapView mapView;

		MapLayoutListener(AddPlaceActivity activity, ZoneMapView mapView) {
			this.activity = activity;
			this.mapView = mapView;
		}

		/**
		 * Removing the listener first keeps this to the first layout; zoom 16 is set, then
		 * correctZoomLevel adjusts it to the place's radius.
		 */
		public void onGlobalLayout() {
			mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			activity.centerMap(activity.place.getLocation(), 16);
			mapView.correctZoomLevel(activity.place.getRadius());
		}
	}

	/** Hides the tip while the keyboard takes a quarter of the screen or more. */
	static class MainLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final AddPlaceActivity activity;
		private final View mainLayout;

		MainLayoutListener(AddPlaceActivity activity, View mainLayout) {
			this.activity = activity;
			this.mainLayout = mainLayout;
		}

		public void onGlobalLayout() {
			// The keyboard's share is the root height minus this layout's height. On an 800 px
			// screen, a 500 px layout leaves 300 > 200, so the tip is hidden; a 700 px layout
			// leaves 100, so it shows.
			int screen = mainLayout.getRootView().getHeight();
			activity.findViewById(R.id.tipTextView).setVisibility(screen - mainLayout.getHeight() > screen / 4 ? View.GONE : View.VISIBLE);
		}
	}

	/** The bar picks one of the radii, a step each 25; the place takes it at once. */
	static class RadiusSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final AddPlaceActivity activity;

		RadiusSeekBarListener(AddPlaceActivity activity) {
			this.activity = activity;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Rounds to the nearest step: progress 40 gives 1.6, which rounds to index 2 and
			// 804.672 m, labelled (int)(3.28*804.672) = 2639. Progress 12 gives index 0 and 13
			// gives index 1, and 0 to 100 keeps the index within 0 to 4.
			int index = Math.round(progress / 25f);
			float radius = activity.getRadii()[index];
			activity.setRadiusIndex(index);
			activity.setRadius(radius);
			activity.place.setRadius(radius);
			((TextView) activity.findViewById(R.id.txt_radius)).setText(Utils.formatAccuracy((int) (3.28f * radius)));
			activity.mapView.invalidate();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Snapping to an exact multiple of 25 fires onProgressChanged again with the same
			// index.
			seekBar.setProgress(25 * activity.getRadiusIndex());
		}
	}
}
