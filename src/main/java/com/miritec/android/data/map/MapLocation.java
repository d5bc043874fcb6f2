/*
 * Wraps an Android Location with a two-part street/city address and a timer that throttles address
 * lookups after a failure. getAddress, isAddressSpecified and canUpdateAddress all read the same
 * address fields that setAddress fills. The location and both address parts travel through a
 * Parcel in a fixed order, read back by the Parcel constructor. deadAddressTime is not written to
 * the Parcel, so a copy rebuilt from a Parcel starts with it at 0 and may look up again at once.
 */
package com.miritec.android.data.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.miritec.android.utils.Utils;

public class MapLocation implements Parcelable
{
	private static final long DEAD_ADDRESS_TIMEOUT = 15 * 60 * 1000;	// after a failed address lookup, wait 15 min before trying again
	
    /**
     * Protected so subclasses can assign it while reading their own Parcel layout; most accessors
     * dereference it without a null check.
     */
    protected Location loc;
    private String address1 = ""; 
    private String address2 = "";
    private long deadAddressTime = 0;	// indicates that address failed to load, and should not be tried to load again for some time
    
    protected MapLocation()
	{
    }

    public MapLocation(Location loc)
    {
        this.loc = loc;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: location, address1, address2.
     */
    public MapLocation(Parcel in)
    {
    	loc = in.readParcelable(Location.class.getClassLoader());
    	address1 = in.readString();
    	address2 = in.readString();
    }
    
    /**
     * Converts degrees to integer microdegrees; for example 37.422 becomes 37422000, and the int
     * cast truncates toward zero.
     */
    public GeoPoint getPoint()
    {
        return new GeoPoint((int)(loc.getLatitude() * 1E6), (int)(loc.getLongitude() * 1E6));
    }

    public String getAddress()
    {
    	// An empty address1 yields the shared "not known" text even when address2 is set; address2
    	// is appended after a comma only when address1 has text, as in "Main St, Springfield".
    	String ret = address1;
    	if ( TextUtils.isEmpty(ret) )
    		ret = Utils.notknown();
    	else if ( !TextUtils.isEmpty(address2))
    		ret += ", " + address2;
    	return ret;
    }

    public String getAddress1()
    {
    	return address1;
    }
    
    public String getAddress2()
    {
    	return address2;
    }

    public boolean isAddressSpecified()
    {
        return !TextUtils.isEmpty(address1);
    }
    
    public void setAddress(String street, String city)
    {
        address1 = street;
        address2 = city;
    }
    
    public void markDeadAddress()
    {
    	deadAddressTime = System.currentTimeMillis();
    }
    
    public boolean canUpdateAddress()
    {
    	// True only while no address is set and more than 15 minutes have passed since
    	// markDeadAddress; with deadAddressTime still 0 the difference is the full clock value, so
    	// the first attempt is always allowed.
    	return !isAddressSpecified() && (System.currentTimeMillis() - deadAddressTime) > DEAD_ADDRESS_TIMEOUT; 
    }
    
    public double getAccuracy()
    {
        return loc.getAccuracy();
    }

    public int getLatitudeE6()
    {
        return (int)(loc.getLatitude() * 1E6);
    }

    public int getLongitudeE6()
    {
        return (int)(loc.getLongitude() * 1E6);
    }

    public Location getLocation()
    {
        return loc;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean ret;
        if (object == this)
            ret = true;
        else if ( !(object instanceof MapLocation) )
            ret = false;
        else
        {
            MapLocation otherLoc = (MapLocation) object;
            // Two locations match when both are null, or when latitude, longitude, accuracy, fix
            // time and provider are all equal; the lookup timer is ignored.
            ret =	(otherLoc.loc == null && loc == null) ||
                            (otherLoc.loc != null && loc != null &&
                            		otherLoc.loc.getLatitude() == loc.getLatitude() && otherLoc.loc.getLongitude() == loc.getLongitude() && 
                            		otherLoc.loc.getAccuracy() == loc.getAccuracy() && otherLoc.loc.getTime() == loc.getTime() &&
                            		Utils.equals(otherLoc.loc.getProvider(), loc.getProvider())
                                );
            ret = ret && Utils.equals(otherLoc.address1, address1) && Utils.equals(otherLoc.address2, address2) ;
        }
        return ret;
    }	

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
    	// This order must stay in step with the Parcel constructor, or fields are read into the
    	// wrong members.
    	parcel.writeParcelable(loc, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    	parcel.writeString(address1);
    	parcel.writeString(address2);
	}
    
	public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() 
	{
		@Override
		public MapLocation createFromParcel(Parcel in)
		{
			return new MapLocation(in);
		}

		@Override
		public MapLocation[] newArray(int size)
		{
			return new MapLocation[size];
		}
	};
}
