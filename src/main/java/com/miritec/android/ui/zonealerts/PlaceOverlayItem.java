package com.miritec.android.ui.zonealerts;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.miritec.android.data.geofence.GeofencePlace;

/**
 * A place on the map; it follows the place when the place moves.
 */
public class PlaceOverlayItem extends OverlayItem {
	final GeofencePlace place;

	public PlaceOverlayItem(GeofencePlace place) {
		super(place.getPoint(), place.getName(), "");
		this.place = place;
	}

	/**
	 * The point given to super is only the place's point when the item was made; reading the place
	 * each time keeps the marker on a moved place.
	 */
	@Override
	public GeoPoint getPoint() {
		return place.getPoint();
	}
}
