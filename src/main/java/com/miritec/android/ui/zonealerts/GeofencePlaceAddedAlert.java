/*
 * Shows a one-time alert that a family member set up alerts for a place. onCreate takes the place
 * from the intent and wires the OK button, but the title, avatar sync, location task and edit
 * button wait for onServiceConnected, because they need the bound service to look up the place
 * owner's family member record. The edit button passes the same place to EditPlaceAlertsActivity
 * and closes this screen, as does OK.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.Overlay;
import com.miritec.android.safetymap.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class GeofencePlaceAddedAlert extends BaseActivity
{
	private Overlay mapOverlay = null;
	/**
	 * Package-private so PlaceAddedEditListener can forward it; it stays null when the intent
	 * lacks the extra, and then onServiceConnected fills nothing in.
	 */
	GeofencePlace place=null;
	private Location location;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The base class takes the layout id, so views exist before any findViewById below.
		super.onCreate(savedInstanceState,  R.layout.geofence_added_alert);
		if(getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT"))
			place = getIntent().getParcelableExtra("com.miritec.ui.PLACE_OBJECT");
		PlaceAddedOkListener listener = new PlaceAddedOkListener(this);
		View okBtn = findViewById(R.id.btn_ok);
		if(okBtn != null)
			okBtn.setOnClickListener(listener);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Metrics.event("geofence-placeaddedalert");
	}
	
	/**
	 * Called once the service is bound; a RemoteException from the member lookup skips everything
	 * after it, leaving the edit button unwired.
	 */
	@Override
	public void onServiceConnected() {
		
		try {
			if(place != null)
			{
				String placeName = place.getName();
				String ownerUserId = place.getOwnerUserId();
				FamilyMember fm = getService().getFamilyMember(ownerUserId);
				// Names over 15 characters keep their first 14 and gain "...", so a 20-character
				// name is shown as 17 characters.
				if(placeName.length()>15)
					placeName = placeName.substring(0, 14) + "...";
				StringBuffer title = new StringBuffer(fm.getFullName()).append(" set up alerts for ").append(placeName);
				((TextView)findViewById(R.id.txt_title)).setText(title.toString());
				location = place.getLocation();
				// Without a location the animation and accuracy panels are hidden and neither
				// background task starts.
				if(location == null) 
				{
					findViewById(R.id.viewanim).setVisibility(View.GONE);
					findViewById(R.id.panel_accuracy).setVisibility(View.GONE);
				}
				else if(!FileProvider.getPhotoFile(this, fm.uid).exists()) {
					MemberAvatarTask avatarTask = new MemberAvatarTask(this);
					avatarTask.execute(fm.photoLink);
				}
				if(location != null) {
					// Coordinates are narrowed from double to float before the task gets them.
					PlaceAddedLocationTask locationTask = new PlaceAddedLocationTask(this, fm, (float)location.getLatitude(), (float)location.getLongitude());
					locationTask.execute();
				}
				PlaceAddedEditListener listener = new PlaceAddedEditListener(this);
				View editAlerts = findViewById(R.id.btn_edit_alerts);
				if(editAlerts != null)
					editAlerts.setOnClickListener(listener);
			}
		} catch (RemoteException e) {
			Log.e("GeofencePlaceAddedAlert", "Could not retrieve family member", e);
		}
	}	

	static class PlaceAddedOkListener implements View.OnClickListener {
		private final GeofencePlaceAddedAlert activity;

		PlaceAddedOkListener(GeofencePlaceAddedAlert activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Opens the place's alerts. */
	static class PlaceAddedEditListener implements View.OnClickListener {
		private final GeofencePlaceAddedAlert activity;

		PlaceAddedEditListener(GeofencePlaceAddedAlert activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent intent = new Intent(activity, EditPlaceAlertsActivity.class);
			intent.putExtra("com.miritec.ui.PLACE_OBJECT", activity.place);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/** Syncs the family, which fetches the members' missing photos. */
	static class MemberAvatarTask extends AsyncTask<String, Void, Void> {
		private final GeofencePlaceAddedAlert activity;

		MemberAvatarTask(GeofencePlaceAddedAlert activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(String... photoLinks) {
			try {
				activity.getService().syncAndWait();
			} catch (RemoteException e) {
				Log.e("GeofencePlaceAddedAlert", "Could not fetch the photo", e);
			}
			return null;
		}
	}
}
