/*
 * Fetches a static map image centred on the given coordinates from the Google Static Maps API and
 * decodes it into a Bitmap; it returns null when the connection or the read fails.
 */
package com.miritec.android.communication.http.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miritec.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StaticMaps
{
	private static final String LOG_TAG = "StaticMaps";

	public static Bitmap loadMap(float latitude, float longitude, int zoom, int width, int height)
	{
		StringBuilder urlStr = new StringBuilder("http://maps.googleapis.com/maps/api/staticmap?center=");
		// Floats use Java's decimal text, so the request reads
		// center=51.5,-0.12&zoom=10&size=320x240.
		urlStr.append(latitude).append(',').append(longitude);
		urlStr.append("&zoom=").append(zoom);
		urlStr.append("&size=").append(width).append('x').append(height);
		urlStr.append("&sensor=true");
		try
		{
			URL url = new URL(urlStr.toString());
			InputStream is = url.openStream();
			if(is != null)
			{
				Bitmap map = BitmapFactory.decodeStream(is);
				is.close();
				return map;
			}
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, "Could not load map", e);
		}
		return null;
	}
}
