/*
 * Describes a rule that reports, for an owning user, when an observed user arrives at or departs
 * from a geofence zone. Instances are built empty, from fields, or from a Parcel, and toJson turns
 * one into a JSON object with user_id, zone_id and the two direction flags. The four ids and two
 * flags travel through a parcel in one fixed order; the attached place does not, so an alert
 * rebuilt from a parcel has a null place.
 */
package com.miritec.android.data.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceAlert implements Parcelable {
	public String alertId;
	public String geoplaceId;
	public String ownerUserId;
	public String observedUserId;
	public boolean arriving;
	public boolean departing;

	public GeofencePlace place;

	/**
	 * Strings start empty rather than null, and no place is attached.
	 */
	public GeofenceAlert() {
		alertId = "";
		geoplaceId = "";
		ownerUserId = "";
		observedUserId = ""; // user_id
		arriving = false;
		departing = false;

		place = null;
	}

	/**
	 * The zoneId argument is stored as geoplaceId; calling this() first leaves place null.
	 */
	public GeofenceAlert(String alertId, String zoneId, String ownerUserId,
			String observedUserId, boolean arriving, boolean departing) {
		this();
		this.alertId = alertId;
		this.geoplaceId = zoneId;
		this.ownerUserId = ownerUserId;
		this.observedUserId = observedUserId;
		this.arriving = arriving;
		this.departing = departing;
	}

	public GeofenceAlert(Parcel source) {
		alertId = source.readString();
		geoplaceId = source.readString();
		ownerUserId = source.readString();
		observedUserId = source.readString();

		// Booleans come back from ints: 0 gives false and any other value true, matching the 1 or
		// 0 written by writeToParcel.
		if (source.readInt() == 0) {
			arriving = false;
		} else {
			arriving = true;
		}
		if (source.readInt() == 0) {
			departing = false;
		} else {
			departing = true;
		}
	}

	public String getGeoplaceId() {
		return geoplaceId;
	}

	public void setGeoplaceId(String geoplaceId) {
		this.geoplaceId = geoplaceId;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public String getObservedUserId() {
		return observedUserId;
	}

	public void setObservedUserId(String observedUserId) {
		this.observedUserId = observedUserId;
	}

	public boolean isArriving() {
		return arriving;
	}

	public void setArriving(boolean arriving) {
		this.arriving = arriving;
	}

	public boolean isDeparting() {
		return departing;
	}

	public void setDeparting(boolean departing) {
		this.departing = departing;
	}

	public GeofencePlace getPlace() {
		return place;
	}

	public void setPlace(GeofencePlace place) {
		this.place = place;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(alertId);
		dest.writeString(geoplaceId);
		dest.writeString(ownerUserId);
		dest.writeString(observedUserId);
		dest
				.writeInt(arriving ? 1 : 0);
		dest
				.writeInt(departing ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new GeofenceAlertCreator();

	/**
	 * Compares the four ids and both flags through Utils.equals; place is not part of the
	 * comparison.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof GeofenceAlert)) {
			return false;
		}
		GeofenceAlert other = (GeofenceAlert) o;
		return Utils.equals(other.alertId, this.alertId)
				&& Utils.equals(other.geoplaceId, this.geoplaceId)
				&& Utils.equals(other.ownerUserId, this.ownerUserId)
				&& Utils.equals(other.observedUserId, this.observedUserId)
				&& Utils.equals(other.arriving, this.arriving)
				&& Utils.equals(other.departing, this.departing);
	}

	@Override
	public String toString() {
		return "GeofenceAlert [alertId=" + alertId + ", geoplaceId="
				+ geoplaceId + ", ownerUserId=" + ownerUserId
				+ ", observedUserId=" + observedUserId + ", arriving="
				+ arriving + ", departing=" + departing + "]";
	}
	
    /**
     * Only observedUserId and geoplaceId go out, under the keys user_id and zone_id; alertId and
     * ownerUserId are left out. A JSONException is printed and the object is returned with
     * whatever keys were already set.
     */
    public JSONObject toJson() {
        JSONObject alertJson = new JSONObject();
        try {
            alertJson.put("user_id", observedUserId);
            alertJson.put("zone_id", geoplaceId);
            alertJson.put("arriving", arriving);
            alertJson.put("departing", departing);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        return alertJson;
    }


}
