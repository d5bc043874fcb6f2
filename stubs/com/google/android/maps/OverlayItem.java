/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One pin of an ItemizedOverlay: a point, a title, a snippet and an optional marker.
 */
public class OverlayItem {

    static final int ITEM_STATE_PRESSED_MASK = 1;
    static final int ITEM_STATE_SELECTED_MASK = 2;
    static final int ITEM_STATE_FOCUSED_MASK = 4;

    private final GeoPoint point;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        // The title and snippet are dropped, unlike the real OverlayItem, which keeps them for
        // getTitle() and getSnippet().
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    /**
     * Sets the marker drawn for this item; null means the overlay's default marker. The
     * drawable's bounds are used as they are, relative to the item's pixel position.
     */
    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /**
     * Returns the marker with its state set from the bitset (1 pressed, 2 selected, 4 focused),
     * or null when no marker was set.
     */
    public Drawable getMarker(int stateBitset) {
        if (marker != null) {
            setState(marker, stateBitset);
        }
        return marker;
    }

    /**
     * Sets the drawable's state from the bitset (1 pressed, 2 selected, 4 focused).
     */
    public static void setState(Drawable drawable, int stateBitset) {
        int[] states = new int[3];
        int n = 0;
        if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) {
            states[n++] = android.R.attr.state_pressed;
        }
        if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) {
            states[n++] = android.R.attr.state_selected;
        }
        if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
            states[n++] = android.R.attr.state_focused;
        }
        int[] set = new int[n];
        System.arraycopy(states, 0, set, 0, n);
        drawable.setState(set);
    }
}
