package com.miritec.android.data.geofence;

import java.util.List;

/**
 * Receives what a geofence loader fetched for a member.
 */
public interface GeofenceListener {
	/**
	 * Raw lists: places hold GeofencePlace and alerts hold GeofenceAlert, as GeofenceLoader builds
	 * them.
	 */
	void onPlacesLoaded(List places);

	void onAlertsLoaded(List alerts);

	void onViolation(GeofenceViolation violation);
}
