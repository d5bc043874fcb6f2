/*
 * A crime report placed on the map: a MapLocation with a crime type and a CrimeInfo, which can be
 * passed between components as a Parcel. writeToParcel and readFromParcel must keep the same field
 * order, and the Parcel constructor rebuilds an instance through readFromParcel.
 */
package com.miritec.android.data.safety;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;

public class Crime extends MapLocation implements Parcelable {
	public String crimeType = "";
	CrimeInfo info = new CrimeInfo();
	
	public Crime(String crimeType, Location l) {
		super(l);
		this.crimeType = crimeType;
	}

	public void setInfo(CrimeInfo info) {
		this.info = info;
	}
	
	public CrimeInfo getInfo() {
		return info;
	}
		
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in this order: type, location, first address line, second address
		// line, info. readFromParcel reads them back in the same order, so a field added here must
		// be added at the same position there.
		dest.writeString(crimeType);
		dest.writeParcelable(loc, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(getAddress1());
		dest.writeString(getAddress2());
		dest.writeParcelable(info, 0);
	}
	
    public static final Parcelable.Creator CREATOR = new CrimeCreator();

	public void readFromParcel(Parcel src) {
		crimeType = src.readString();
		loc = src.readParcelable(Location.class.getClassLoader());
		// Java evaluates arguments left to right, so the first string read becomes the first
		// address line, which matches the write order.
		setAddress(src.readString(), src.readString());
		info = src.readParcelable(CrimeInfo.class.getClassLoader());
	}
	
	public Crime(Parcel src) {
		readFromParcel(src);
	}

	
}
