package com.miritec.android.ui.zonealerts;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.miritec.android.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;
import com.miritec.android.util.Logger;

public class GeofenceTriggeredAlert extends BaseActivity2
{
	GeofencePlace place;
	private GeofenceViolation violation;
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState,  R.layout.geofence_triggered_alert);
		// The alert cannot show without a violation, so the activity finishes, though the rest of
		// onCreate still runs afterwards.
		if(getIntent().hasExtra("com.miritec.ui.VIOLATION_OBJECT")) {
			violation = getIntent().getParcelableExtra("com.miritec.ui.VIOLATION_OBJECT");
		}
		if(violation == null)
			finish();
		if(getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")){
			place = getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
			// finish() does not return here, so a null place still reaches getGeoPoint below.
			if(place == null)
				finish();			
			GeoPoint location = place.getPoint();
			GeocodeTask t = new GeocodeTask(this);
			t.execute(location);
		}
		TriggeredOkListener listener = new TriggeredOkListener(this);
		View okBtn = findViewById(R.id.btn_ok);
		if(okBtn != null)
			okBtn.setOnClickListener(listener);
		// The title comes from the intent as given and may be null when the extra is missing.
		String title = getIntent().getStringExtra("com.miritec.ui.TITLE");
		TextView titleTV = (TextView)findViewById(R.id.txt_title);
		titleTV.setText(title);
		TriggeredEditListener editListener = new TriggeredEditListener(this);
		View editAlerts = findViewById(R.id.btn_edit_alerts);
		if(editAlerts != null)
			editAlerts.setOnClickListener(editListener);
		TextView address1 = (TextView)findViewById(R.id.address1);
		// Placeholder text until the geocode task fills in the address.
		address1.setText("Loading");	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("geofence-violationalert");
	}
	
	@Override
	public void updateViews() {
		try {
			// Any exception here, including a null place or location, is logged and leaves the
			// arrival time and map task unset.
			FamilyMember fm = getService().getFamilyMember(violation.getOwnerUserId());
			location = place.getLocation();
			String arrivalTime = "Arrival Time: " + Utils.formatDateToAgoString(violation.getCreatedTime());
			((TextView)findViewById(R.id.arrivalTime)).setText(arrivalTime);
			TriggeredLocationTask task = new TriggeredLocationTask(this, fm, (float)location.getLatitude(), (float)location.getLongitude());
			task.execute();		
		} catch(Exception e) {
			Logger.error("GeofenceTriggeredAlert", "Could not retrieve family member", e);
		}
	}
}
