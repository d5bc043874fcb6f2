/*
 * Represents a named circular geofence zone: a location from MapLocation plus a radius, an owner
 * and a place category, passed between Android components as a Parcelable. writeToParcel writes
 * the fields, including the Location itself, in one order, and the Parcel constructor reads them
 * back in that order, rebuilding the category from its ordinal.
 */
package com.miritec.android.data.geofence;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.utils.Utils;

public class GeofencePlace extends MapLocation implements Parcelable {
	public String placeId;
	public String name;
	public float radius;
	public String ownerUserId;
	public PlaceType placeType;

	public GeofencePlace() {
		super();
		placeId = "";
		name = "";
		radius = 0.0f;
		ownerUserId = "";
		placeType = PlaceType.OTHER;
	}

	public GeofencePlace(String pid, String name, Location loc, float radius,
			String ownerId) {
		this();
		this.placeId = pid;
		this.name = name;
		this.loc = loc;
		this.radius = radius;
		this.ownerUserId = ownerId;
	}

	/**
	 * Calls the no-arg super() rather than a Parcel constructor, since the Location is read here
	 * as a parcelable in its own slot.
	 */
	public GeofencePlace(Parcel source) {
		super();
		placeId = source.readString();
		name = source.readString();
		loc = source
				.readParcelable(Location.class.getClassLoader());
		radius = source.readFloat();
		ownerUserId = source.readString();
		int pt = source.readInt();
		// Maps the ordinal written by writeToParcel back to a type, so PlaceType must declare
		// HOME, SCHOOL, WORK, SHOP, PLAY in that order for a round trip to keep the value; for
		// example 3 gives SHOP, while 7 or any other unknown number gives OTHER.
		switch (pt) {
		case 0:
			placeType = PlaceType.HOME;
			break;
		case 1:
			placeType = PlaceType.SCHOOL;
			break;
		case 2:
			placeType = PlaceType.WORK;
			break;
		case 3:
			placeType = PlaceType.SHOP;
			break;
		case 4:
			placeType = PlaceType.PLAY;
			break;
		default:
			placeType = PlaceType.OTHER;
			break;
		}
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getName() {
		return name;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public PlaceType getPlaceType() {
		return placeType;
	}

	public void setPlaceType(PlaceType pt) {
		placeType = pt;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(placeId);
		dest.writeString(name);
		dest.writeParcelable(loc, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeFloat(radius);
		dest.writeString(ownerUserId);
		dest.writeInt(placeType.ordinal());
	}

	public static final Parcelable.Creator CREATOR = new GeofencePlaceCreator();

	/**
	 * All six fields, including the location, must match through Utils.equals for two places to be
	 * equal; toString leaves the location out.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof GeofencePlace)) {
			return false;
		}
		GeofencePlace other = (GeofencePlace) o;
		return Utils.equals(other.placeId, this.placeId)
				&& Utils.equals(other.name, this.name)
				&& Utils.equals(other.loc, this.loc)
				&& Utils.equals(other.radius, this.radius)
				&& Utils.equals(other.ownerUserId, this.ownerUserId)
				&& Utils.equals(other.placeType, this.placeType);
	}

	@Override
	public String toString() {
		return "GeofencePlace [pid=" + placeId + ", name=" + name + ", radius="
				+ radius + ", ownerUserId=" + ownerUserId + ", placeType="
				+ placeType + "]";
	}

}
