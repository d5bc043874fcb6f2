package com.miritec.android.data.safety;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details of a Crime; nothing in the app fills any yet.
 */
public class CrimeInfo implements Parcelable {

	public CrimeInfo() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing and createFromParcel reads nothing, so the two stay in step; a field added
	 * here must be written and read in both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<CrimeInfo> CREATOR = new Parcelable.Creator<CrimeInfo>() {
		public CrimeInfo createFromParcel(Parcel source) {
			return new CrimeInfo();
		}

		public CrimeInfo[] newArray(int size) {
			return new CrimeInfo[size];
		}
	};
}
