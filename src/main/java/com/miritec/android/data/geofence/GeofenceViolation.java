/*
 * Records one geofence crossing event: which zone and owner it belongs to, a history entry id, a
 * direction string and a creation time. Its six fields are passed between Android components as a
 * Parcelable, written and read in the same order, and equality compares all six.
 */
package com.miritec.android.data.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.utils.Utils;

public class GeofenceViolation implements Parcelable {
	public String violationId;
	public String geoplaceId;
	public String ownerUserId;
	public String historyId;
	public String direction;
	public long createdTime;

	/**
	 * Starts every string empty and the time at 0 until a caller sets them otherwise.
	 */
	public GeofenceViolation() {
		violationId = "";
		geoplaceId = "";
		ownerUserId = "";
		historyId = "";
		direction = "";
		createdTime = 0;
	}

	/**
	 * The zoneId argument is stored as geoplaceId.
	 */
	public GeofenceViolation(String violationId, String zoneId,
			String ownerUserId, String historyId, String direction,
			long createdTime) {
		this();
		this.violationId = violationId;
		this.geoplaceId = zoneId;
		this.ownerUserId = ownerUserId;
		this.historyId = historyId;
		this.direction = direction;
		this.createdTime = createdTime;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: five strings, then the long time; adding a
	 * field means changing both methods.
	 */
	public GeofenceViolation(Parcel source) {
		violationId = source.readString();
		geoplaceId = source.readString();
		ownerUserId = source.readString();
		historyId = source.readString();
		direction = source.readString();
		createdTime = source.readLong();
	}

	public String getGeoplaceId() {
		return geoplaceId;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(violationId);
		dest.writeString(geoplaceId);
		dest.writeString(ownerUserId);
		dest.writeString(historyId);
		dest.writeString(direction);
		dest.writeLong(createdTime);
	}

	public static final Parcelable.Creator CREATOR = new GeofenceViolationCreator();

	/**
	 * Two violations are equal only when all six fields match by Utils.equals; the same instance
	 * short-circuits to true and anything that is not a GeofenceViolation gives false.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof GeofenceViolation)) {
			return false;
		}
		GeofenceViolation other = (GeofenceViolation) o;
		return Utils.equals(other.violationId, this.violationId)
				&& Utils.equals(other.geoplaceId, this.geoplaceId)
				&& Utils.equals(other.ownerUserId, this.ownerUserId)
				&& Utils.equals(other.historyId, this.historyId)
				&& Utils.equals(other.direction, this.direction)
				&& Utils.equals(other.createdTime, this.createdTime);
	}

	@Override
	public String toString() {
		return "GeofenceViolation [violationId=" + violationId + ", geoplaceId="
				+ geoplaceId + ", ownerUserId=" + ownerUserId
				+ ", historyId=" + historyId + ", direction=" + direction
				+ ", createdTime=" + createdTime + "]";
	}

}
