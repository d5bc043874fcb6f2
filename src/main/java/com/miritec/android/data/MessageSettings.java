/*
 * Bundles four boolean message options so they can be passed between Android components as a
 * Parcelable, each flag written and read as an int in the same order.
 */
package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageSettings implements Parcelable {
	
	public boolean flagOne; //defaults to false
	public boolean flagTwo; //defaults to false
	public boolean flagThree; //defaults to false
	public boolean flagFour; //defaults to false
	
	public MessageSettings() { }
	
	public MessageSettings(Parcel source) {
			
		// Any positive int reads as true; writeToParcel only ever writes 1 or 0.
		flagOne = source.readInt() > 0;
        flagTwo = source.readInt() > 0;
        flagThree = source.readInt() > 0;
        flagFour = source.readInt() > 0;                
    }

	public int describeContents() {
		return 0;
	}
	
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(flagOne ? 1 : 0);
    	dest.writeInt(flagTwo ? 1 : 0);
    	dest.writeInt(flagThree ? 1 : 0);
    	dest.writeInt(flagFour ? 1 : 0);
    }
	
	public static final Parcelable.Creator CREATOR = new MessageSettingsCreator();
	
}
