/*
 * Rebuilds GeofenceAlert objects through GeofenceAlert's Parcel constructor and makes typed arrays
 * for Parcelable unmarshalling.
 */
package com.miritec.android.data.geofence;

import android.os.Parcel;
import android.os.Parcelable;

class GeofenceAlertCreator implements Parcelable.Creator<GeofenceAlert> {
	public GeofenceAlert createFromParcel(Parcel source) {
		return new GeofenceAlert(source);
	}

	public GeofenceAlert[] newArray(int size) {
		return new GeofenceAlert[size];
	}
}
