/*
 * Unparcels Crime objects through Crime's Parcel constructor and makes Crime arrays of the
 * requested size.
 */
package com.miritec.android.data.safety;

import android.os.Parcel;
import android.os.Parcelable;

class CrimeCreator implements Parcelable.Creator<Crime> {
	public Crime createFromParcel(Parcel source) {
		return new Crime(source);
	}

	public Crime[] newArray(int size) {
		return new Crime[size];
	}
}
