/*
 * Confirms a sent status and previews where it was sent from. The status type extra set by
 * SendingAlert picks the wording: "S" gives check-in texts and hides the police button, and "H"
 * gives panic texts on a red background and wires that button to a call intent. Once the service
 * connects, the active member's location drives the rest: the address label, an accuracy line in
 * feet, and two background tasks that fill in the address and a static map image.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.ui.map.FamilyOverlay;
import com.miritec.android.utils.Utils;

/**
 * This activity shows a map preview of the user's status with a nice UI, it
 * provides a close button for the user to leave the screen.
 * 
 */
public class SuccessSentAlert extends BaseFamilyMemberActivity
{
	private static final String LOG_CAT = "SuccessSentAlert";
	/**
	 * Last location of the active member, set in onServiceConnected; when it is null the map and
	 * accuracy views are hidden.
	 */
	private Location location;

	private FamilyOverlay _overlayFamily = null;
	
	@Override
	protected void onCreate( Bundle icicle)
	{
		super.onCreate( icicle, R.layout.success_checkin_alert);

		String type = getIntent().getStringExtra( SendingAlert.EXTRA_TYPE);

		//Get the view for Cancel button, and define a listener for click event
		android.view.View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SuccessSentAlert.this.finish();
			}
		};
		
		View cancelBtn = findViewById(R.id.btn_close);
		// The layout may lack a close button, and a missing view leaves nothing to wire.
		if( cancelBtn != null)
			cancelBtn.setOnClickListener(cancelListener);

		TextView title = (TextView)findViewById(R.id.title);
		TextView checkinLabel = (TextView)findViewById(R.id.checkinLabel);
		View background = findViewById(R.id.background);

		Button btnCallPolice = (Button)findViewById(R.id.btnCallPolice);
	
		// Any other type, including a missing extra, keeps the layout's default texts and
		// background.
		if( "S".equals( type))
		{
			title.setText( R.string.success_checkin_title);
			checkinLabel.setText(R.string.success_checkin_label);
			if(btnCallPolice != null) btnCallPolice.setVisibility( View.GONE);
		}
		else if (  "H".equals( type))
		{
			title.setText( R.string.success_panic_title);
			background.setBackgroundResource(R.drawable.red_background);
			checkinLabel.setText(R.string.success_panic_label);
			

			if(btnCallPolice != null)
			{
				btnCallPolice.setOnClickListener(new Button.OnClickListener()
				{
					public void onClick(View v)
					{
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which on Android requires the call-phone permission.
						Intent i = new Intent();
						i.setAction( android.content.Intent.ACTION_CALL);
						i.setData( Uri.parse( "tel:911"));
						startActivity( i);
					}
				});
			}
		}
		
	}

	@Override
	public void onServiceConnected()
	{
		try
		{
			FamilyMember familyMember = getService().getActiveFamilyMember();
			location = familyMember.getLocation();

			// Without a location there is nothing to map, so the map animator and the accuracy
			// panel are removed from the layout.
			if(location == null)
			{
				findViewById(R.id.viewanim).setVisibility(View.GONE);
				findViewById(R.id.panel_accuracy).setVisibility(View.GONE);
			}
			else
			{
				if(familyMember.isAddressSpecified())
				{
					((TextView)findViewById(R.id.location)).setText(familyMember.getAddress());
				}
				else
				{
					((TextView)findViewById(R.id.location)).setText("Loading");
					// The label shows the loading text until this task replaces it from
					// onPostExecute on the UI thread.
					UpdateAddressTask task = new UpdateAddressTask();
					task.execute(familyMember.getUserID());
				}

				//Convert the accuracy from meters to feet
				int accuracy = Math.round(location.getAccuracy() * 3.28f);
				((TextView)findViewById(R.id.accuracy)).setText(Utils.formatAccuracy(accuracy));

				// Coordinates are narrowed to float for the map request, and the member is passed
				// along so its marker can be drawn on the returned bitmap.
				UpdateMap updateMap = new UpdateMap(familyMember,
							(float)location.getLatitude(), (float)location.getLongitude());
				updateMap.execute();
			}
		}
		catch( Exception e)
		{
			// Any failure here, including a service error, is only logged, and the screen keeps
			// whatever views were already set.
			Log.e( LOG_CAT, "Could not retrieve family member", e);
		}
	}

	//Task that refreshes the member's address in the background
	private class UpdateAddressTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground( String... strings)
		{
			String userId = strings[0];

			try
			{
				// Asks the service to refresh the stored address first, then reads the member back
				// so that the refreshed value is the one returned.
				SuccessSentAlert.this.getService().updateAddress( userId);
				FamilyMember refreshedFamilyMember = SuccessSentAlert.this.getService().getFamilyMember( userId);

				if( refreshedFamilyMember.isAddressSpecified())
					return refreshedFamilyMember.getAddress();
			}
			catch( Exception e)
			{
				Log.e( LOG_CAT, "Unable to update address", e);
			}

			// Reached both when the refreshed member still has no address and when a service call
			// threw, so the label never stays on the loading text.
			return "Address not found";
		}

		@Override
		protected void onPostExecute( String address)
		{
			// A null or empty address is skipped so the label is not blanked.
			if( !TextUtils.isEmpty( address))
				((TextView)findViewById(R.id.location)).setText(address);
		}
	}

	//Thread that does the map request and updates the static map image accordingly
	private class UpdateMap extends AsyncTask<Void, Void, Bitmap>
	{
        private float latitude;
        private float longitude;
        private FamilyMember member;
        
		public UpdateMap( FamilyMember member, float latitude, float longitude)
		{
			super();
			this.latitude = latitude;
			this.longitude = longitude;
			this.member = member;
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			// Requests a zoom-14 map of 280 by 160 dips converted to pixels, for example 420 by
			// 240 at density 1.5; the int cast drops any fraction.
			return StaticMaps.loadMap( latitude, longitude, 14, 
					(int)( 280 * getResources().getDisplayMetrics().density), 
					(int)( 160 * getResources().getDisplayMetrics().density));
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			ImageView imageView = (ImageView)findViewById(R.id.checkinMapview);
			// Draws the member's photo marker at the map centre, using a fresh photo cache for
			// this one drawing.
			imageView.setImageBitmap(FamilyMemberDrawable.
					drawMemberAtCenter(SuccessSentAlert.this, bitmap, new FamilyPhotoCache(), member));
			
			ViewAnimator viewAnimator = (ViewAnimator)findViewById( R.id.viewanim);
			// Advances the animator to its next child so the map image replaces the view shown
			// first.
			viewAnimator.showNext();
		}
	}
}
