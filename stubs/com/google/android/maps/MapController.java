/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

/**
 * Moves and zooms a MapView. Changes apply at once; there is no animation.
 */
public class MapController {

    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    /**
     * Sets the zoom level, kept within 1..21, and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return map.moveTo(map.getMapCenter(), zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        map.moveTo(point, map.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /**
     * Moves to the point, then runs the runnable.
     */
    public void animateTo(GeoPoint point, Runnable runnable) {
        setCenter(point);
        if (runnable != null) {
            // Runs before this method returns. The real controller runs it on the UI thread once
            // the animation ends.
            runnable.run();
        }
    }

    /**
     * Picks the largest zoom level at which the spans, around the current center, fit in the
     * view. Does nothing before the view has a size.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = map.getWidth();
        int height = map.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        GeoPoint center = map.getMapCenter();
        int north = center.getLatitudeE6() + Math.abs(latSpanE6) / 2;
        int south = center.getLatitudeE6() - Math.abs(latSpanE6) / 2;
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            double spanX = Math.abs(lonSpanE6) / 360e6 * MapView.worldSize(zoom);
            double spanY = MapView.latToY(south, zoom) - MapView.latToY(north, zoom);
            if (spanX <= width && spanY <= height) {
                break;
            }
            zoom--;
        }
        setZoom(zoom);
    }
}
