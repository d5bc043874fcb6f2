/*
 * Models a located offender as a MapLocation with an id and a separately held OffenderInfo record.
 * The Parcel constructor rebuilds it through readFromParcel, which reads in the same order
 * writeToParcel writes: id, location, both address parts, then the info record.
 */
package com.miritec.android.data.safety;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;

public class Offender extends MapLocation implements Parcelable
{
    public String _uid = "";
	/**
	 * Starts as an empty record, so getPersonInfo returns an object before setPersonInfo is
	 * called; a Parcel read replaces it with whatever was written, including null.
	 */
	OffenderInfo _info = new OffenderInfo();
    
    public Offender(String uid, Location loc)
    {
        super(loc);
        this._uid = uid;
    }

    public Offender(Parcel in)
	{
    	readFromParcel(in);
    }
    
    public void setPersonInfo(OffenderInfo info)
    {
		_info = info;
    }
    
    public OffenderInfo getPersonInfo()
    {
		return _info;
	}
    
	@Override
	public int describeContents()
	{
		return 0;
	}

	
    public void readFromParcel(Parcel in)
	{
        _uid = in.readString();
        loc = in.readParcelable(Location.class.getClassLoader());
        setAddress(in.readString(), in.readString());
        _info = in.readParcelable(OffenderInfo.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) 
	{
    	  dest.writeString(_uid);
    	  dest.writeParcelable(loc, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    	  dest.writeString(getAddress1());
    	  dest.writeString(getAddress2());
    	  // The nested info record goes last, matching the final read in readFromParcel.
    	  dest.writeParcelable(_info, 0);
    }

    public static final Parcelable.Creator<Offender> CREATOR = new Parcelable.Creator<Offender>()
	{
		@Override
		public Offender createFromParcel(Parcel in)
		{
			return new Offender(in);
		}

		@Override
		public Offender[] newArray(int size)
		{
			return new Offender[size];
		}
	};
	
}
