/*
 * Startup state that travels as a Parcel: an enabled flag written as the int 1 or 0, then an
 * optional Creative. The Parcel constructor reads them in the same order that writeToParcel writes
 * them.
 */
package com.miritec.android.data.startup;

import android.os.Parcel;
import android.os.Parcelable;

public class Startup implements Parcelable {
	private boolean enabled = false;
	private Creative creative = null;
	
	public Startup() {		
	}
	
	public Startup(Parcel src) {
		enabled = src.readInt() == 1 ? true : false;
		creative = src.readParcelable(Creative.class.getClassLoader());
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(enabled ? 1 : 0);
		dest.writeParcelable(creative, flags);
	}
    
	public static final Parcelable.Creator CREATOR = new StartupCreator();
}
