/*
 * Shows police, hospital and fire station pins around the visible map area, using the paged
 * asynchronous loading of ASyncOverlay. Each enabled category is one page: getPageCount counts the
 * enabled categories, and lookupPage maps a page number onto the matching category. It runs a
 * local search for that category and turns the results into items with that category's marker and
 * type. Turning a category off removes its stored pins at once, and any change to a category
 * restarts the load.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Overlay that shows pins displaying public offices that can be used for help
 * during an emergency.
 * 
 */
public class HelpOverlay extends ASyncOverlay<PublicOfficeOverlayItem> {
    private static final String LOG_TAG = "HelpOverlay";

    private static final String POLICE_SEARCH_STRING = "police OR sheriff";
    private static final String FIRE_SEARCH_STRING = "fire department";
    private static final String HOSPITAL_SEARCH_STRING = "hospital";

    private Drawable _policeMarker = null;
    private Drawable _hospitalMarker = null;
    private Drawable _fireStationMarker = null;

    private boolean showPolice = true;
    private boolean showHospitals = true;
    private boolean showFire = true;

    public HelpOverlay(Drawable marker, Context ctx, SafetyMapView map) {
        super(marker, ctx, map);
        
        // Each category marker is anchored at its bottom center so that the pin's tip sits on its
        // point.
        _policeMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_police));
        _hospitalMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_hospital));
        _fireStationMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_fire));
    }

    /**
     * Does nothing when the flag already has the requested value; otherwise the new set of pages
     * takes effect through updatePins, which cancels any running load first.
     */
    public void showPolice(boolean show) {
        if (showPolice != show) {
            showPolice = show;
            
            // If we no longer want to show police we should remove any stored
            // pins.
            if (!showPolice) {
                // Removal goes through the iterator of the shared item list, so police pins are
                // dropped without waiting for a new lookup.
                Iterator<PublicOfficeOverlayItem> iIterator = iterator();
                while (iIterator.hasNext()) {
                    PublicOfficeOverlayItem item = iIterator.next();
                    if (item._office.type == PublicOffice.POLICE_OFFICE_TYPE) {
                        iIterator.remove();
                    }
                }
            }
            
            updatePins();
        }
    }

    public void showHospitals(boolean show) {
        if (showHospitals != show) {
            showHospitals = show;
            
            // If we no longer want to show hospitals remove their stored pins.
            if (!showHospitals) {
                Iterator<PublicOfficeOverlayItem> iIterator = iterator();
                while (iIterator.hasNext()) {
                    PublicOfficeOverlayItem item = iIterator.next();
                    if (item._office.type == PublicOffice.HOSPITAL_OFFICE_TYPE) {
                        iIterator.remove();
                    }
                }
            }
            updatePins();
        }
    }

    public void showFire(boolean show) {
        if (showFire != show) {
            showFire = show;
            
            // If we no longer want to show fire stations remove their stored pins.
            if (!showFire) {
                Iterator<PublicOfficeOverlayItem> iIterator = iterator();
                while (iIterator.hasNext()) {
                    PublicOfficeOverlayItem item = iIterator.next();
                    if (item._office.type == PublicOffice.FIRE_OFFICE_TYPE) {
                        iIterator.remove();
                    }
                }
            }
            updatePins();
        }
    }

    @Override
    protected int getPageCount() {

        // Ranges from 0 to 3; with 0 the load task runs no pages.
        int result = 0;

        if (showPolice) {
            result++;
        }

        if (showHospitals) {
            result++;
        }

        if (showFire) {
            result++;
        }

        return result;
    }

    @Override
    protected List<PublicOfficeOverlayItem> lookupPage(int page, float centerLat, float centerLon, float spanLat,
            float spanLong) {

        // Normalize offsets if user won't want us to show them.
        if (page >= 0 && !showPolice) {
            page++;
        }
        
        if (page >= 1 && !showHospitals) {
            page++;
        }

        if (page >= 2 && !showFire) {
            page++;
        }
        
        // Each disabled category shifts the page number past it, in order: with police off and the
        // other two on, page 0 becomes 1 (hospitals) and page 1 becomes 2 (fire); with police and
        // hospitals off, page 0 becomes 2 (fire).
        switch (page) {
        case 0:
            return toOfficeItems(PublicOfficeOverlayHelper.makeLocalSearch(POLICE_SEARCH_STRING, centerLat, centerLon,
                    spanLat, spanLong), _policeMarker, PublicOffice.POLICE_OFFICE_TYPE);
        case 1:
            return toOfficeItems(PublicOfficeOverlayHelper.makeLocalSearch(HOSPITAL_SEARCH_STRING, centerLat,
                    centerLon, spanLat, spanLong), _hospitalMarker, PublicOffice.HOSPITAL_OFFICE_TYPE);
        case 2:
            return toOfficeItems(PublicOfficeOverlayHelper.makeLocalSearch(FIRE_SEARCH_STRING, centerLat, centerLon,
                    spanLat, spanLong), _fireStationMarker, PublicOffice.FIRE_OFFICE_TYPE);
        default:
            // A page number beyond the enabled categories yields an empty list.
            return new ArrayList<PublicOfficeOverlayItem>();
        }
    }
    
    /**
     * Stamps the category type onto each office, skips offices without a point, and gives every
     * resulting item the same marker drawable.
     */
    private List<PublicOfficeOverlayItem> toOfficeItems(List<PublicOffice> offices, Drawable marker, int type){
        ArrayList<PublicOfficeOverlayItem> res = new ArrayList<PublicOfficeOverlayItem>(offices.size());
        for (PublicOffice po : offices) {
            po.type = type;
            if (po.getPoint() != null) {                
                PublicOfficeOverlayItem item = new PublicOfficeOverlayItem(po);
                item.setMarker(marker);
                res.add(item);
            }
        }
        return res;
    }
}
