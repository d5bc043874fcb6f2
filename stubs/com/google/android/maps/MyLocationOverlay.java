/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.content.Context;

/**
 * Overlay for the device's own location. The app only adds it to a map and never enables it,
 * so it never has a fix and draws nothing.
 */
public class MyLocationOverlay extends Overlay {

    /**
     * Both arguments are ignored. The real overlay uses them to follow and draw the fix.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
    }
}
