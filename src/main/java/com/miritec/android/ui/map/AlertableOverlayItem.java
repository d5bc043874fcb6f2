package com.miritec.android.ui.map;

import android.app.Dialog;
import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public abstract class AlertableOverlayItem extends OverlayItem implements Comparable<AlertableOverlayItem> {

    public AlertableOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    /**
     * Get a datastore ID that uniquely identifies this object.  This is used when
     * determining object ordering.
     */
    public abstract String getUID();

    /**
     * Prepare a dialog that is shown when the item is selected on the
     * map.
     */
    public abstract Dialog prepareOnTapDialog(Context ctx);
    
    /**
     * Implement comparable
     * 
     * @param another
     */
    public int compareTo(AlertableOverlayItem another) {
        // Ordering is purely by UID string; a null UID on either side throws.
        return this.getUID().compareTo(another.getUID());
    }
}
