/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view without tiles: it fills a plain background and draws its overlays in order on top.
 * The map center sits at the view centre and pixels follow Web Mercator with 256-pixel tiles.
 * Dragging pans the map; a tap goes to the overlays, topmost first, until one handles it.
 */
public class MapView extends FrameLayout {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EQUATOR_METERS = 40075016.686;
    private static final int MAP_COLOR = Color.rgb(0xE8, 0xE4, 0xDC);
    private static final int SATELLITE_COLOR = Color.rgb(0x3A, 0x45, 0x3A);

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite;
    private boolean builtInZoomControls;

    private int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MapView(Context context, String apiKey) {
        // The key is ignored and any Context is accepted, unlike the real MapView, which needs to
        // be created inside a MapActivity.
        super(context);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The overlays, drawn first to last; the list may be changed freely.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Latitude span between the top and bottom edges of the view, in microdegrees.
     */
    public int getLatitudeSpan() {
        GeoPoint top = projection.fromPixels(getWidth() / 2, 0);
        GeoPoint bottom = projection.fromPixels(getWidth() / 2, getHeight());
        return Math.abs(top.getLatitudeE6() - bottom.getLatitudeE6());
    }

    /**
     * Longitude span between the left and right edges of the view, in microdegrees, at most 360
     * degrees.
     */
    public int getLongitudeSpan() {
        double span = getWidth() * 360e6 / worldSize(zoomLevel);
        return (int) Math.round(Math.min(span, 360e6));
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    /**
     * Only remembered; this stand-in shows no zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    /**
     * Sets the center and the zoom level (kept within 1..21), redraws, and returns the level.
     */
    int moveTo(GeoPoint newCenter, int newZoom) {
        center = newCenter;
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
        float x = event.getX();
        float y = event.getY();
        // Only one-finger drag and tap are handled. The real MapView also zooms on double tap and
        // pinch.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    // The point under the finger stays under it.
                    GeoPoint newCenter = projection.fromPixels(
                            getWidth() / 2 + Math.round(lastX - x),
                            getHeight() / 2 + Math.round(lastY - y));
                    moveTo(newCenter, zoomLevel);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint tapped = projection.fromPixels(Math.round(x), Math.round(y));
                    for (int i = snapshot.size() - 1; i >= 0; i--) {
                        if (snapshot.get(i).onTap(tapped, this)) {
                            break;
                        }
                    }
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Width and height of the whole world in pixels at the zoom level. */
    static double worldSize(int zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    static double lonToX(int lonE6, int zoom) {
        return (lonE6 / 1e6 + 180.0) / 360.0 * worldSize(zoom);
    }

    static double latToY(int latE6, int zoom) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1e6));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    /** Web Mercator projection around the current center and zoom level. */
    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize(zoomLevel);
            double dx = lonToX(in.getLongitudeE6(), zoomLevel) - lonToX(center.getLongitudeE6(), zoomLevel);
            // Take the copy of the world nearest to the center.
            if (dx > world / 2) {
                dx -= world;
            } else if (dx < -world / 2) {
                dx += world;
            }
            double dy = latToY(in.getLatitudeE6(), zoomLevel) - latToY(center.getLatitudeE6(), zoomLevel);
            out.set(getWidth() / 2 + (int) Math.round(dx), getHeight() / 2 + (int) Math.round(dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize(zoomLevel);
            double worldX = lonToX(center.getLongitudeE6(), zoomLevel) + (x - getWidth() / 2);
            double worldY = latToY(center.getLatitudeE6(), zoomLevel) + (y - getHeight() / 2);
            worldY = Math.max(0, Math.min(world, worldY));
            double lon = worldX / world * 360.0 - 180.0;
            lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
            return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters / (EQUATOR_METERS / worldSize(zoomLevel)));
        }
    }
}
