/*
 * Shows an alert that a family member's geofence was triggered, built from a violation and a place
 * passed as Parcelable intent extras. onCreate finishes the screen when the violation is absent or
 * the place extra holds null; otherwise it starts reverse geocoding of the place point, sets the
 * title from a string extra and wires the OK and edit buttons. The address shows "Loading" until
 * the geocode result replaces it. onServiceConnected then looks up the violation's owner, shows
 * the arrival time as a relative string and starts the shared location task at the place's
 * location.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.miritec.android.safetymap.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

public class GeofenceTriggeredAlert extends BaseActivity
{
	GeofencePlace place;
	private GeofenceViolation violation;
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState,  R.layout.geofence_triggered_alert);
		if(getIntent().hasExtra("com.miritec.ui.VIOLATION_OBJECT")) {
			violation = getIntent().getParcelableExtra("com.miritec.ui.VIOLATION_OBJECT");
		}
		// finish() only schedules the close, so the setup below still runs for this call.
		if(violation == null)
			finish();
		if(getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")){
			place = getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
			// Returning here skips the listeners and title, since the screen is closing anyway.
			if(place == null) {
				finish();
				return;
			}
			GeoPoint location = place.getPoint();
			GeocodeTask geocodeTask = new GeocodeTask(this);
			// The point goes to the geocoder in the background; the result lands in address1
			// through GeocodeTask.
			geocodeTask.execute(location);
		}
		TriggeredOkListener listener = new TriggeredOkListener(this);
		View okBtn = findViewById(R.id.btn_ok);
		if(okBtn != null)
			okBtn.setOnClickListener(listener);
		String title = getIntent().getStringExtra("com.miritec.ui.TITLE");
		TextView titleTV = (TextView)findViewById(R.id.txt_title);
		titleTV.setText(title);
		TriggeredEditListener editListener = new TriggeredEditListener(this);
		View editAlerts = findViewById(R.id.btn_edit_alerts);
		if(editAlerts != null)
			editAlerts.setOnClickListener(editListener);
		TextView address1 = (TextView)findViewById(R.id.address1);
		// Placeholder until GeocodeTask's onPostExecute writes the address or the not-known text.
		address1.setText("Loading");	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("geofence-violationalert");
	}
	
	@Override
	public void onServiceConnected() {
		// Catching Exception rather than only RemoteException means any failure here is logged and
		// the screen keeps what onCreate set.
		try {
			FamilyMember fm = getService().getFamilyMember(violation.getOwnerUserId());
			location = place.getLocation();
			// The violation's creation time is the arrival time, rendered relative to now by
			// Utils.formatDateToAgoString.
			String arrivalTime = "Arrival Time: " + Utils.formatDateToAgoString(violation.getCreatedTime());
			((TextView)findViewById(R.id.arrivalTime)).setText(arrivalTime);
			TriggeredLocationTask task = new TriggeredLocationTask(this, fm, (float)location.getLatitude(), (float)location.getLongitude());
			task.execute();		
		} catch(Exception e) {
			Log.e("GeofenceTriggeredAlert", "Could not retrieve family member", e);
		}
	}

	/** Shows the place's address, or that it is not known. */
	static class GeocodeTask extends ReverseGeocodeTask {
		GeocodeTask(GeofenceTriggeredAlert activity) {
			// The superclass is given address1 as its target view, so this task only adjusts the
			// result it receives.
			super(activity, (TextView) activity.findViewById(R.id.address1));
		}

		@Override
		protected void onPostExecute(String address) {
			// A null address becomes Utils.notknown() before the superclass sees it, so the
			// placeholder never stays on screen.
			super.onPostExecute(address == null ? Utils.notknown() : address);
		}
	}

	static class TriggeredOkListener implements View.OnClickListener {
		private final GeofenceTriggeredAlert activity;

		TriggeredOkListener(GeofenceTriggeredAlert activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Opens the place's alerts. */
	static class TriggeredEditListener implements View.OnClickListener {
		private final GeofenceTriggeredAlert activity;

		TriggeredEditListener(GeofenceTriggeredAlert activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent intent = new Intent(activity, EditPlaceAlertsActivity.class);
			intent.putExtra("com.miritec.ui.PLACE_OBJECT", activity.place);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Reuses PlaceAddedLocationTask unchanged; the subclass only lets it be built from this
	 * activity type.
	 */
	static class TriggeredLocationTask extends PlaceAddedLocationTask {
		TriggeredLocationTask(GeofenceTriggeredAlert activity, FamilyMember member, float latitude, float longitude) {
			super(activity, member, latitude, longitude);
		}
	}
}
