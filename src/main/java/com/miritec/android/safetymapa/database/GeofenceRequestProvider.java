package com.miritec.android.safetymapa.database;

import com.miritec.android.provider.BaseGeofenceProvider;

/**
 * It declares no members, so it behaves exactly as BaseGeofenceProvider does.
 */
public class GeofenceRequestProvider extends BaseGeofenceProvider {
	// Actual implementation is in BaseGeofenceProvider
}
