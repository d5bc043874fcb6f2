/*
 * Map overlay that fetches offenders around the visible map area and shows each one that has a
 * position as a pin. show() switches it on or off: hiding clears the current items, and
 * getPageCount then reports zero pages to the base overlay. Each lookup converts the fetched
 * offenders into items that share one marker.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miritec.android.communication.http.requests.LoadOffenders;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OffendersOverlay extends ASyncOverlay<OffendersOverlayItem> {
        
    static final String LOG_TAG = "OffendersOverlay";
    /**
     * Starts true, so offenders are shown until show(false) is called; getPageCount reads this
     * flag.
     */
    private boolean show = true;
    /**
     * Bounds are set so the bottom centre of the pin sits on the offender's point; every item
     * built in toOffenderItems shares this drawable.
     */
    private Drawable _offenderMarker;
    
    public OffendersOverlay(Drawable marker, Context ctx, SafetyMapView map) {
        super(marker, ctx, map);
        _offenderMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_offender));
    }

    /**
     * Acts only when the state changes. Hiding removes every current item through the iterator
     * before updatePins runs, so no old pins stay on the map; showing just triggers updatePins.
     */
    public void show(boolean show) {
        if (this.show != show) {
            this.show = show;
            if (!this.show) {
                for (Iterator<OffendersOverlayItem> iter = iterator(); iter.hasNext();) {
                    iter.next();
                    iter.remove();
                }
            }
            updatePins();
        }
    }

    @Override
    protected int getPageCount() {
        // One page while shown, none while hidden.
        return show ? 1 : 0;
    }
    
    @Override
    protected List<OffendersOverlayItem> lookupPage(int page, float centerLat, float centerLon, float spanLat, float spanLon) {
        // The page number is ignored: the single page is the offender list fetched for the given
        // centre and span.
        return toOffenderItems(LoadOffenders.getOffenderListForCenter(_ctx, centerLat, centerLon, spanLat, spanLon), _offenderMarker);
    }
    
    private List<OffendersOverlayItem> toOffenderItems(List<Offender> offenders, Drawable marker) {
        final ArrayList<OffendersOverlayItem> res = new ArrayList<OffendersOverlayItem>(offenders.size());
        
        for (Offender offender : offenders) {
            // Offenders without a point are skipped because an item needs a position, so the
            // result can be shorter than its initial capacity.
            if (offender.getPoint() != null) {
                final OffendersOverlayItem item = new OffendersOverlayItem(offender);                
                item.setMarker(marker);
                res.add(item);
            }
        }
        return res;
    }
}
