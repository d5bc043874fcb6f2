/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on top of a MapView. The base class draws nothing and handles no input.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Called for a tap at the given point; returns true when the tap was handled.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
