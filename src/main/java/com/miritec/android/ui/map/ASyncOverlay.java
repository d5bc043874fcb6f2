package com.miritec.android.ui.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.RateHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asynchronously populated overlay helper.
 */
public abstract class ASyncOverlay<Item extends AlertableOverlayItem> extends ItemizedOverlay<Item> {

    private static final String LOG_TAG = "ASyncOverlay"; 
    private ASyncOverlay<Item>.ASyncLoadTask lookup_task;
    private SyncCompleteListener syncCompleteListener;

    /**
     * A list of overlays that are part of this collection
     */
    private List<Item> allItems = new ArrayList<Item>();

    private Drawable _marker = null;

    MainActivity _ctx = null;
    SafetyMapView _map = null;

    /**
     * Build the overlay
     * 
     * @param marker The default marker (or pin icon) that is used by all members of the collection.
     */
    public ASyncOverlay(Drawable marker, Context ctx, SafetyMapView map) {
        // The base class gets a copy bounded so the pin's bottom center sits on its point; the raw
        // marker is kept for later rebinding.
        super(boundCenterBottom(marker));
        this._marker = marker;
        this._ctx = (MainActivity) ctx;
        this._map = map;
        // No item starts focused, and populate() runs even with an empty list so the base class
        // never sees stale item state.
        this.setLastFocusedIndex(-1);
        this.populate();
    }
    
    /**
     * Return the current size of the overlay
     */
    @Override
    public int size() {
        return allItems.size();
    }
    
    public Iterator<Item> iterator() {
        return allItems.iterator();
    }
    
    /**
     * Update the contents of the overlay with updated data from the server
     */
    public void updatePins() {
        // Any running task is cancelled and cleared first, so the check below always finds no task
        // and a fresh load always starts.
        cancelUpdate();
        if (lookup_task == null
                || lookup_task.getStatus() != AsyncTask.Status.RUNNING) {
            lookup_task = new ASyncLoadTask();
            lookup_task.execute();
        }
    }
    
    /**
     * Stop the running update, if any
     */
    public void cancelUpdate() {
        if (lookup_task != null) {
            try {
                // cancel(true) may interrupt the background thread mid-lookup; pages already
                // delivered stay in the overlay.
                lookup_task.cancel(true);
                lookup_task = null;
            } catch (Exception ex) {
                Log.d(LOG_TAG, "cancelUpdate exception ", ex);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // Nothing is drawn when empty or at zoom level 10 and below, and shadows are never drawn
        // regardless of the flag.
        if (allItems.size() > 0 && mapView.getZoomLevel() > SafetyMapView.MIN_OFFENDER_ZOOM) {
            super.draw(canvas, mapView, false);
            boundCenterBottom(_marker);
        }
    }

    @Override
    protected Item createItem(int i) {
        return allItems.get(i);
    }

    /**
     * Show the item's dialog when the user taps it.
     */
    @Override
    protected boolean onTap(int index) {

        // Guards against a stale tap index after the list was trimmed or items were removed.
        if (index >= allItems.size()) {
            return false;
        }

        // Unselect other pin
        _map.setSelected(null);

        AlertableOverlayItem item = allItems.get(index);
        if (item == null) {
            return false;
        }

        Dialog dialog = item.prepareOnTapDialog(_ctx);
        dialog.show();
        RateHelper.showRate(_ctx);
        
        return true;
    }    
    
    /**
     * Add a new items to the collection, keeping at most 100 of them
     * @param items
     */
    public void addItems(List<Item> items) {
        
        for (Item item : items) {
            // Duplicates are judged by equals(); an item already present keeps its original
            // position.
            if (!allItems.contains(item)) {
                allItems.add(item);
            }
        }

        // If we pass the max trim it off the start of the list
        if (allItems.size() > 100) {
            allItems = new ArrayList<Item>(allItems.subList(allItems.size() - 100, allItems.size()));
        }
        
        // populate() must follow every change to the list so the base class reads the new size and
        // items.
        populate();
    }
    
    public void setOnSyncComplete(SyncCompleteListener listener) {
        this.syncCompleteListener = listener;
    }
    
    /**
     * A listener that receives a call back when the collection has been updated.
     */
    public static interface SyncCompleteListener {
        void syncComplete();
    }

    /**
     * Get the number of pages of data to load asynchornously
     */
    protected abstract int getPageCount();

    /**
     * Load data asynchronously for the area given by its center and half span in decimal degrees.
     * @param page The page of data to load.
     * @param latCenter Latitude of the center
     * @param lonCenter Longitude of the center
     * @param latSpan Half of the latitude span
     * @param lonSpan Half of the longitude span
     */
    protected abstract List<Item> lookupPage(int page, float latCenter, float lonCenter, float latSpan, float lonSpan);
    
    /**
     * Asynchronously sync contents of the overlay with the server
     */
    public class ASyncLoadTask extends AsyncTask<Void, List<Item>, Void> {
        
        private float centerLat;
        private float centerLon;
        private float spanLat;
        private float spanLon;

        @Override
        protected void onPreExecute() {
            /*
             * Capture the map center and half of the visible span
             * to pass to the lookup.
             */
            centerLat = (float) (_map.getMapCenter().getLatitudeE6() / 1e6);
            centerLon = (float) (_map.getMapCenter().getLongitudeE6() / 1e6);
            spanLat = (float) (_map.getLatitudeSpan() / 2 / 1e6);
            spanLon = (float) (_map.getLongitudeSpan() / 2 / 1e6);
        }

        @Override
        protected Void doInBackground(Void... ignored) {
            // The page count is re-read on every pass, so toggling a category mid-load changes how
            // many pages run.
            for (int i = 0; i < getPageCount()
                    && !isCancelled(); i++) {

                List<Item> items = lookupPage(i, centerLat, centerLon, spanLat, spanLon);
                // Called directly on the background thread rather than through publishProgress,
                // which is why the UI work below is posted with runOnUiThread.
                this.onProgressUpdate(items);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final List<Item>... values) {

            // Don't add items to the overlay if the activity is finished since that would
            // result in a possible NPE.
            if (_ctx.isFinishing())
                return;

            // Call add items on the UI thread
            _ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addItems(values[0]);
                    // Focus is reset because adding items may shift indexes the base class had
                    // cached.
                    setLastFocusedIndex(-1);
                    _map.postInvalidate();          // causes overlay to be redrawn
                }
            });
            
            
        }

        @Override
        protected void onPostExecute(Void result) {
            // The listener is only told about loads that ran to completion.
            if (!this.isCancelled()) {
                if (syncCompleteListener != null) {
                    syncCompleteListener.syncComplete();
                }
            }
        }

    }

}
