package com.miritec.android.data.geofence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds GeofencePlace objects through GeofencePlace's Parcel constructor and makes typed arrays
 * for Parcelable unmarshalling.
 */
class GeofencePlaceCreator implements Parcelable.Creator<GeofencePlace> {
	public GeofencePlace createFromParcel(Parcel source) {
		return new GeofencePlace(source);
	}

	public GeofencePlace[] newArray(int size) {
		return new GeofencePlace[size];
	}
}
