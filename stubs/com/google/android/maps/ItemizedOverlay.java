/* Stand-in for Google Maps v1 (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of pins. Subclasses hold the items and call populate() after every change; each item
 * is drawn with its own marker, or the default one, at its point's pixel position.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds so the drawable's bottom center sits on the point, and returns it.
     */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again through size() and createItem(i). A focused item that is no longer
     * listed loses the focus.
     */
    protected final void populate() {
        items.clear();
        for (int i = 0, n = size(); i < n; i++) {
            items.add(createItem(i));
        }
        if (focus != null && !items.contains(focus)) {
            focus = null;
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Focuses the item (drawn in the focused state); null clears the focus.
     */
    public void setFocus(Item item) {
        focus = item;
        if (item != null) {
            lastFocusedIndex = items.indexOf(item);
        }
    }

    public Item getFocus() {
        return focus;
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    /**
     * Called when the item at index is tapped; returns true when handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Finds the topmost item whose marker, placed at the item's pixel position, contains the tap
     * and passes its index to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point at = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item, 0);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), at);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Draws each item's marker at its point, in item order. Nothing is drawn for the shadow pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The real ItemizedOverlay draws a skewed shadow of each marker in this pass. Here none is
        // drawn.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point at = new Point();
        // Drawn in list order, unlike the real overlay, which by default sorts by latitude so
        // southern items are drawn on top.
        for (Item item : items) {
            int state = item == focus ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0;
            Drawable marker = markerOf(item, state);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), at);
            canvas.save();
            canvas.translate(at.x, at.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    private Drawable markerOf(Item item, int state) {
        Drawable marker = item.getMarker(state);
        if (marker == null && defaultMarker != null) {
            OverlayItem.setState(defaultMarker, state);
            marker = defaultMarker;
        }
        return marker;
    }
}
