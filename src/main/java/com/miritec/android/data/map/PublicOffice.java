/*
 * Describes a fire station, police station or hospital shown on the map as a MapLocation with a
 * title, type code and contact details. Its id is derived from the title and microdegree
 * coordinates. readFromParcel and writeToParcel replace the parent's Parcel layout with their own
 * longer field order. getTypeString and getMarkerResId map the type code to a label and a map pin.
 */
package com.miritec.android.data.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Utils;

public class PublicOffice extends MapLocation implements Parcelable
{
    public static final int FIRE_OFFICE_TYPE = 0;
    public static final int POLICE_OFFICE_TYPE = 1;
    public static final int HOSPITAL_OFFICE_TYPE = 2;

    public String _uid = "";
    /**
     * -1 until set to one of the three type constants; no constructor assigns it.
     */
    public int type = -1;
    public String title = "";

    public String city = "";
    public String state = "";
    public String phone = "";

    public PublicOffice(String title, Location location)
    {
    	super(location);
    	this.title = title;
        // Hashes the title joined to both microdegree values, for example
        // "Central37422000-122084000", so the same title at the same point always yields the same
        // id.
        this._uid = Utils.md5(String.format("%s%d%d", title, getLatitudeE6(), getLongitudeE6()));
    }
	
    /**
     * The implicit no-argument parent constructor leaves the location null until readFromParcel
     * assigns it.
     */
    public PublicOffice(Parcel in)
	{
    	readFromParcel(in);
    }

    public String getTypeString()
    {
    	// Any type other than the three constants, including the initial -1, yields an empty
    	// string.
    	String typeString = "";
    	switch (type)
    	{
	        case FIRE_OFFICE_TYPE:
	        	typeString = "Fire Station";
	            break;
	        case POLICE_OFFICE_TYPE:
	        	typeString = "Police Station";
	            break;
	        case HOSPITAL_OFFICE_TYPE:
	        	typeString = "Hospital";
	            break;
		}
    	return typeString;
    }
    
    public int getMarkerResId()
    {
    	int markerResId = -1;
    	switch (type)
    	{
	        case FIRE_OFFICE_TYPE:
	        	markerResId = R.drawable.pin_fire;
	            break;
	        case POLICE_OFFICE_TYPE:
	        	markerResId = R.drawable.pin_police;
	            break;
	        // Every unmatched type, including -1, falls back to the hospital pin.
	        default:
	        	markerResId = R.drawable.pin_hospital;
	            break;
		}
    	return markerResId;
    }
    
	@Override
	public int describeContents()
	{
		return 0;
	}
	
    public void readFromParcel(Parcel in)
	{
        _uid = in.readString();
        type = in.readInt();
        title = in.readString();
        setAddress(in.readString(), in.readString());
        city = in.readString();
        state = in.readString();
        phone = in.readString();
        // The location is read last here, unlike the parent class, matching the order
        // writeToParcel uses below.
        loc = in.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Order: id, type, title, address1, address2, city, state, phone, location; readFromParcel
     * must read in this same order.
     */
    public void writeToParcel(Parcel dest, int flags) 
	{
    	  dest.writeString(_uid);
    	  dest.writeInt(type);
    	  dest.writeString(title);
    	  dest.writeString(getAddress1());
    	  dest.writeString(getAddress2());
    	  dest.writeString(city);
    	  dest.writeString(state);
    	  dest.writeString(phone);
    	  dest.writeParcelable(loc, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<PublicOffice> CREATOR = new Parcelable.Creator<PublicOffice>()
	{
		@Override
		public PublicOffice createFromParcel(Parcel in)
		{
			return new PublicOffice(in);
		}

		@Override
		public PublicOffice[] newArray(int size)
		{
			return new PublicOffice[size];
		}
	};
	
}
