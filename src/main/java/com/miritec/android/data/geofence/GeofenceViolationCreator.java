package com.miritec.android.data.geofence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds GeofenceViolation objects through GeofenceViolation's Parcel constructor and makes
 * typed arrays for Parcelable unmarshalling.
 */
class GeofenceViolationCreator implements Parcelable.Creator<GeofenceViolation> {
	public GeofenceViolation createFromParcel(Parcel source) {
		return new GeofenceViolation(source);
	}

	public GeofenceViolation[] newArray(int size) {
		return new GeofenceViolation[size];
	}
}
