package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.miritec.android.utils.GeocoderHelper;

import java.io.IOException;

/**
 * Looks up the address of a map point off the main thread and shows it; with no address found the
 * text stays as it was.
 */
public class ReverseGeocodeTask extends AsyncTask<GeoPoint, Void, String> {
	private final Context context;
	private final TextView target;

	public ReverseGeocodeTask(AddPlaceActivity activity) {
		this(activity, activity.addressField);
	}

	ReverseGeocodeTask(Context context, TextView target) {
		this.context = context;
		this.target = target;
	}

	@Override
	protected String doInBackground(GeoPoint... points) {
		// A failed lookup returns null, so onPostExecute leaves the text as it was.
		try {
			// Only the first point given to execute is looked up.
			GeocoderHelper.LocationAddress address = new GeocoderHelper(context).getAddressWithGeocoderApi(points[0]);
			// The second line is added after a comma only when it is not empty: "1 Main St" and
			// "Springfield" give "1 Main St, Springfield".
			return TextUtils.isEmpty(address.address2) ? address.address1 : address.address1 + ", " + address.address2;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String address) {
		if (address != null) target.setText(address);
	}
}
