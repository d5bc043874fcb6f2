package com.miritec.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.miritec.android.data.map.MapLocation;

import java.io.IOException;
import java.util.List;

public class GeocoderHelper {
	
	private final static String LOG_TAG = "GeocoderHelper";
	
	/**
	 * Location address
	 */
	public class LocationAddress {
		
		/**
		 * The empty-string defaults are replaced by whatever the constructor receives.
		 */
		public String address1 = "";
		public String address2 = "";

		LocationAddress(String address1, String address2) {
			this.address1 = address1;
			this.address2 = address2;
		}
	}
	
	private Geocoder _geocoder;
	
	public GeocoderHelper(Context ctx) {
		_geocoder = new Geocoder(ctx);
	}
	
	/**
	 * Find address using Android Geocoder API. NOTE: this call is synchronous
	 * So call it is background thread
	 * @throws IOException Thrown in case of an error or if no address is found.
	 */
	public LocationAddress getAddressWithGeocoderApi(Location location) throws IOException {
		return getAddressWithGeocoderApi(location.getLatitude(), location.getLongitude());
		
	}
	
	/**
	 * Find address using Android Geocoder API. NOTE: this call is synchronous.
	 * So call it is background thread
	 * @throws IOException Thrown in case of an error or if no address is found.
	 */
	public LocationAddress getAddressWithGeocoderApi(GeoPoint gLoc) throws IOException {
		// GeoPoint stores microdegrees; 37422000 becomes 37.422.
		double latitude = gLoc.getLatitudeE6() / 1E6;
		double longitude = gLoc.getLongitudeE6() / 1E6;
		
		return getAddressWithGeocoderApi(latitude, longitude);
	}
	
	/**
	 * Find address using Android Geocoder API. NOTE: this call is synchronous.
	 * So call it is background thread
	 * @throws IOException Thrown in case of an error or if no address is found.
	 */
	public LocationAddress getAddressWithGeocoderApi(double latitude, double longitude) throws IOException {
		LocationAddress result = new LocationAddress("","");
		
		// Asks for at most one result; only the first address is used.
		List<Address> addresses = _geocoder.getFromLocation(latitude, longitude, 1);
		if (addresses.size() > 0) {
			int maxIndex = addresses.get(0).getMaxAddressLineIndex();
			if (maxIndex >= 0) {
				// Line 0 becomes address1. Line 1 becomes address2 with trailing non-letters
				// removed, so "Springfield, IL 62704" becomes "Springfield, IL".
				result.address1 = addresses.get(0).getAddressLine(0);
				if (maxIndex >= 1) {
					StringBuilder b = new StringBuilder(addresses.get(0).getAddressLine(1));
					while (b.length() > 0 && !Character.isLetter(b.charAt(b.length() - 1))) {
						b.deleteCharAt(b.length() - 1);
					}
					result.address2 = b.toString();
				}
			}
		} else {
			throw new IOException("No address found");
		}
		
		return result;
	}

	public static void ensureAddress(Context ctx, MapLocation ml) {
		// Returns early, without marking the address, when nothing can be looked up.
		if (ml == null || !ml.canUpdateAddress() || ml.getLocation() == null) {
			return;
		}
		
		try {
			GeocoderHelper g = new GeocoderHelper(ctx);
			LocationAddress address = g.getAddressWithGeocoderApi(ml.getPoint());
			ml.setAddress(address.address1, address.address2);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not get address", e);
		} finally {
			// Runs on both success and failure, so a failed lookup is not retried here.
			ml.markDeadAddress();
		}
	}
}
