/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and view pixels for the map's current center and zoom level.
 */
public interface Projection {

    /**
     * Writes the pixel position of the point into out, or into a new Point when out is null,
     * and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    /**
     * The number of pixels that the given distance at the equator covers at this zoom level.
     */
    float metersToEquatorPixels(float meters);
}
