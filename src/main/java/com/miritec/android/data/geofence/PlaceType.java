package com.miritec.android.data.geofence;

/**
 * Kind of a geofence place; GeofencePlace parcels it by ordinal, so the order is fixed.
 */
public enum PlaceType {
	/**
	 * Append new kinds at the end, since GeofenceLoader stores the ordinal too.
	 */
	HOME, SCHOOL, WORK, SHOP, PLAY, OTHER
}
