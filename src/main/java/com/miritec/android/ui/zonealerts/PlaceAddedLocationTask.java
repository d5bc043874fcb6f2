/*
 * Downloads a static map around a coordinate on a background thread, then, on the main thread,
 * draws the member's marker at its centre into the img_map view and advances the view animator to
 * show it.
 */
package com.miritec.android.ui.zonealerts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;

/**
 * Loads a map of the place and shows it with the member at its centre, as the check-in alert
 * does.
 */
public class PlaceAddedLocationTask extends AsyncTask<Void, Void, Bitmap> {
	private final Activity activity;
	private final FamilyMember member;
	private final float latitude;
	private final float longitude;

	public PlaceAddedLocationTask(Activity activity, FamilyMember member, float latitude, float longitude) {
		this.activity = activity;
		this.member = member;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// The map is requested at zoom 14 and 280 by 160 density-independent pixels, scaled by
		// screen density: at density 2 the bitmap asked for is 560 by 320 pixels.
		float density = activity.getResources().getDisplayMetrics().density;
		return StaticMaps.loadMap(latitude, longitude, 14, (int) (280 * density), (int) (160 * density));
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// With no bitmap, the animator is not advanced and keeps showing its current child.
		if (bitmap == null) return;
		((ImageView) activity.findViewById(R.id.img_map)).setImageBitmap(
				FamilyMemberDrawable.drawMemberAtCenter(activity, bitmap, new FamilyPhotoCache(), member));
		((ViewAnimator) activity.findViewById(R.id.viewanim)).showNext();
	}
}
