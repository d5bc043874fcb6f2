/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.app.Activity;

/**
 * Activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Tells whether the activity is showing route information.
     */
    protected abstract boolean isRouteDisplayed();
}
