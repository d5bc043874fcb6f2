package com.miritec.android.api.geofence.loader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.PlaceType;
import com.miritec.android.provider.BaseGeofenceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Loads and saves a member's geofence places and alerts through the app's geofence provider
 * (safetymapa.database.GeofenceRequestProvider). Loads run off the main thread and reach the
 * listener on it in the order they were asked for; after release() nothing more reaches it. The
 * store is on the phone, so every load reads it afresh whatever refresh says.
 */
public class GeofenceLoader {
	/**
	 * Not final: release() sets it to null so that pending loads drop their results.
	 */
	private final Context context;
	private GeofenceListener listener;

	public GeofenceLoader(Context context, GeofenceListener listener) {
		// The application context is kept so that a loader outliving an activity does not hold
		// that activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/** The places the member owns, by name. */
	public void loadPlaces(String memberId, boolean refresh) {
		// The task takes ids as (placeId, memberId); places use only the member id.
		new LoadTask(true).execute(null, memberId);
	}

	/** The alerts the member set for the place, or for every place when placeId is null. */
	public void loadAlerts(String placeId, String memberId, boolean refresh) {
		new LoadTask(false).execute(placeId, memberId);
	}

	/**
	 * A load already running still finishes, and onPostExecute drops its result.
	 */
	public void release() {
		listener = null;
	}

	/** Saves the place; a new one (empty id) gets its id here. */
	public void savePlace(GeofencePlace place) {
		// An empty id marks a new place, and the random UUID is written back into the place. A
		// null id throws NullPointerException.
		if (place.getPlaceId().length() == 0) place.setPlaceId(UUID.randomUUID().toString());
		ContentValues values = new ContentValues();
		values.put("place_id", place.getPlaceId());
		values.put("owner_id", place.getOwnerUserId());
		values.put("name", place.getName());
		values.put("lat", place.getLocation().getLatitude());
		values.put("lon", place.getLocation().getLongitude());
		values.put("radius", place.getRadius());
		// Stored by ordinal and read back through PlaceType.values(), so reordering PlaceType
		// changes the kind of every stored place.
		values.put("type", place.getPlaceType().ordinal());
		resolver().insert(uri(BaseGeofenceProvider.PLACES), values);
	}

	/** Deletes the place and the alerts set for it. */
	public void deletePlace(GeofencePlace place) {
		String[] id = { place.getPlaceId() };
		// Both deletes match on place_id alone, so every member's alerts for this place are
		// removed, not only the owner's.
		resolver().delete(uri(BaseGeofenceProvider.ALERTS), "place_id = ?", id);
		resolver().delete(uri(BaseGeofenceProvider.PLACES), "place_id = ?", id);
	}

	/** Saves each alert in place of the one for the same place, owner and member. */
	public void saveAlerts(List alerts) {
		// Unchecked cast: an element that is not a GeofenceAlert throws ClassCastException
		// mid-loop, and the alerts before it stay saved.
		for (GeofenceAlert alert : (List<GeofenceAlert>) alerts) {
			if (alert.alertId.length() == 0) alert.alertId = UUID.randomUUID().toString();
			ContentValues values = new ContentValues();
			values.put("alert_id", alert.alertId);
			values.put("place_id", alert.getGeoplaceId());
			values.put("owner_id", alert.getOwnerUserId());
			values.put("observed_id", alert.getObservedUserId());
			values.put("arriving", alert.isArriving() ? 1 : 0);
			values.put("departing", alert.isDeparting() ? 1 : 0);
			resolver().insert(uri(BaseGeofenceProvider.ALERTS), values);
		}
	}

	private ContentResolver resolver() {
		return context.getContentResolver();
	}

	private Uri uri(String table) {
		return Uri.parse("content://" + context.getPackageName() + ".geofence/" + table);
	}

	private List readPlaces(String memberId) {
		List places = new ArrayList();
		// Columns are read by index below, so this projection and the getters must change
		// together.
		Cursor c = resolver().query(uri(BaseGeofenceProvider.PLACES), new String[] { "place_id", "name", "lat", "lon", "radius", "owner_id", "type" },
				"owner_id = ?", new String[] { memberId }, "name");
		while (c.moveToNext()) {
			Location loc = new Location("geofence");
			loc.setLatitude(c.getDouble(2));
			loc.setLongitude(c.getDouble(3));
			GeofencePlace place = new GeofencePlace(c.getString(0), c.getString(1), loc, c.getFloat(4), c.getString(5));
			// A stored ordinal outside PlaceType throws ArrayIndexOutOfBoundsException.
			place.setPlaceType(PlaceType.values()[c.getInt(6)]);
			places.add(place);
		}
		c.close();
		return places;
	}

	private List readAlerts(String placeId, String memberId) {
		List alerts = new ArrayList();
		// A null placeId drops the place filter, but the owner filter always applies.
		String selection = placeId == null ? "owner_id = ?" : "owner_id = ? AND place_id = ?";
		String[] args = placeId == null ? new String[] { memberId } : new String[] { memberId, placeId };
		Cursor c = resolver().query(uri(BaseGeofenceProvider.ALERTS), new String[] { "alert_id", "place_id", "owner_id", "observed_id", "arriving", "departing" },
				selection, args, null);
		while (c.moveToNext()) {
			alerts.add(new GeofenceAlert(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) != 0, c.getInt(5) != 0));
		}
		c.close();
		return alerts;
	}

	private class LoadTask extends AsyncTask<String, Void, List> {
		private final boolean places;

		LoadTask(boolean places) {
			this.places = places;
		}

		@Override
		protected List doInBackground(String... ids) {
			return places ? readPlaces(ids[1]) : readAlerts(ids[0], ids[1]);
		}

		@Override
		protected void onPostExecute(List result) {
			// This runs on the main thread, as release() should, so a released listener never gets
			// a result.
			if (listener == null) return;
			if (places) listener.onPlacesLoaded(result);
			else listener.onAlertsLoaded(result);
		}
	}
}
