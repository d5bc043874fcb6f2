/*
 * Shows family members as map markers, either every member the service lists or one fixed member,
 * and keeps at most one member selected. updatePins rebuilds the item list from
 * Life360ServiceInterface through the activity, calling populate after each change so the base
 * overlay re-reads size and createItem. It then restores the selection and pans the map so the
 * selected marker keeps its screen position. setSelected and getSelectedItem both find members by
 * user ID in the list. draw paints an accuracy circle for the selected member under the markers,
 * and taps are handed to the activity.
 */
package com.miritec.android.ui.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FamilyOverlay extends ItemizedOverlay<FamilyOverlayItem> {
    private static final String LOG_TAG = "FamilyOverlay";

    private static final int MIN_RADIUS_IN_PIXELS = 5;
    
    /**
     * When null, updatePins loads every family member; otherwise only the member with this ID.
     */
    private String fm_uid;
    /**
     * User ID of the selected member; it survives rebuilds of the list and draw uses it to decide
     * which accuracy circle to show.
     */
    private String selected_uid;
    private List<FamilyOverlayItem> _membersList = new ArrayList<FamilyOverlayItem>();

    private BaseMapActivity _ctx = null;
    private SafetyMapView _map = null;

    public FamilyOverlay(BaseMapActivity ctx, SafetyMapView map) {
        super(ctx.getResources().getDrawable(R.drawable.avatar_background));
        this._ctx = ctx;
        this._map = map;
        this.fm_uid = null;
        this.setLastFocusedIndex(-1);
        this.populate();
    }

    /**
     * Single-member mode: the member is selected from the start. No map view is stored here, so
     * onTap does not forward taps for overlays built this way.
     */
    public FamilyOverlay(BaseMapActivity ctx, String memId) {
        super(ctx.getResources().getDrawable(R.drawable.avatar_background));
        this._ctx = ctx;
        this.fm_uid = memId;

        // Default the selected member to the member.
        selected_uid = memId;
        this.setLastFocusedIndex(-1);
        this.populate();
    }
    
    public FamilyOverlay(BaseMapActivity ctx) {
        this(ctx, (String) null);
    }

    public void setShowUser(String userId) {
        this.fm_uid = userId;
    }

    /**
     * Clears every item's flag first so that at most one item ends up selected; the first item
     * whose ID matches gets focus and its position becomes the last focused index. Returns false
     * and leaves nothing selected when no item matches, including when uid is null.
     */
    public boolean setSelected(String uid) {

        // Save off selected uid
        this.selected_uid = uid;

        boolean selected = false;
        int index = 0;
        for (FamilyOverlayItem item : _membersList) {
            item.setSelected(false);
        }
        for (FamilyOverlayItem item : _membersList) {
            if (item.getUserID().equals(selected_uid)) {
                selected = true;
                item.setSelected(true);
                setFocus(item);
                this.setLastFocusedIndex(index);
                break;
            }
            index++;
        }

        return selected;
    }

    /**
     * Linear search by user ID; returns null when the selected member is not in the current list.
     */
    public FamilyOverlayItem getSelectedItem() {
        
        FamilyOverlayItem fmSelected = null;
        for (FamilyOverlayItem item : _membersList) {
            if (item.getUserID().equals(selected_uid)) {
                fmSelected = item;
                break;
            }
        }
        return fmSelected;
    }
    
    @Override
    protected FamilyOverlayItem createItem(int i) {
        return _membersList.get(i);
    }

    public int size() {
        return _membersList.size();
    }

    public void updatePins() {

        try {
            /*
             * Temporarily save off the old location of the selected geopoint
             * so that we can recenter on it once the pins are updated.
             */
            String selected_uid = "";
            // Stays null unless the selected marker was inside the map view, and a null here turns
            // off the re-centering further down.
            Point selectedPoint = null;
            if (getFocus() != null) {
                FamilyOverlayItem selectItem = getSelectedItem();
                if (selectItem != null) {
                    GeoPoint selectedGeo = selectItem.getPoint();
                    selectedPoint = _map.getProjection().toPixels(selectedGeo, null);

                    // Don't use the point if it's off the screen
                    if (selectedPoint.x < 0 || selectedPoint.x > _map.getWidth() || selectedPoint.y < 0
                            || selectedPoint.y > _map.getHeight()) {
                        selectedPoint = null;
                    }

                    selected_uid = selectItem.getUserID();
                }
            }

            // The list is cleared, and the base class told, before anything can fail, so a
            // RemoteException leaves the overlay empty.
            _membersList.clear();
            populate();

            Life360ServiceInterface lifeService = _ctx.getService();
            // Members without a location are skipped, so the list can be shorter than the
            // service's ID list.
            if (fm_uid == null) {
                List<String> family_list = lifeService.getFamilyUserIDs();
                if (family_list.size() > 0) {
                    setFocus(null);
                    this.setLastFocusedIndex(-1);
                    for (String userId : family_list) {
                        FamilyMember fm = lifeService.getFamilyMember(userId);
                        if (fm.getLocation() != null) {
                            addOverlayItem(
                                    new FamilyOverlayItem(fm, _ctx, this),
                                    fm.getUserID().equals(selected_uid));
                        }
                    }
                }
            } else {
                FamilyMember fm = lifeService.getFamilyMember(this.fm_uid);
                // In single-member mode that member is the one reselected, whatever was selected
                // before.
                selected_uid = this.fm_uid;
                if (fm.getLocation() != null)
                    addOverlayItem(new FamilyOverlayItem(fm, _ctx, this), true);
            }

            /*
             * If a selected item had previously been selected, make sure to
             * select it after repopulating the map and then move the map center
             * so that the item remains stable on the map. This balances the
             * desire to reposition the map and selected marker, with the
             * feeling that the selected marker should not move.
             */
            if (!TextUtils.isEmpty(selected_uid)) {
                // Reselection uses the ID saved before the list was cleared, so it applies to the
                // freshly built items.
                setSelected(selected_uid);

                if (selectedPoint != null && getSelectedItem() != null) {
                    GeoPoint newGeo = getSelectedItem().getPoint();
                    Point newPoint = _map.getProjection().toPixels(newGeo, null);

                    // Example: the marker was at (100, 200) and now projects to (130, 180), giving
                    // a difference of (30, -20); a center at (240, 400) moves to (270, 380).
                    // Moving the center that way shifts the map content by the opposite amount,
                    // which puts the marker back at (100, 200).
                    int diffX = newPoint.x - selectedPoint.x;
                    int diffY = newPoint.y - selectedPoint.y;

                    GeoPoint oldCenter = _map.getMapCenter();
                    Point oldCenterPoint = _map.getProjection().toPixels(oldCenter, null);

                    GeoPoint newCenter = _map.getProjection().fromPixels(
                            oldCenterPoint.x + diffX,
                            oldCenterPoint.y + diffY);

                    _map.getController().animateTo(newCenter);

                }
            }
        } catch (RemoteException re) {
            // A service failure leaves the list empty and restores no selection.
            Log.e(LOG_TAG, "Could not get family member info", re);
        }

    }
    
    /**
     * Writes the item's selection flag directly, and calls populate after every single add so that
     * the base overlay's view of the size stays in step with the list.
     */
    public void addOverlayItem(FamilyOverlayItem item, boolean selected) {
        _membersList.add(item);
        item._selected = selected;
        populate();
    }

    @Override
    protected boolean onTap(int i) {
        // Indexes past the list are ignored and the tap is reported as not handled.
        if (i >= _membersList.size()) {
            return false;
        }

        FamilyOverlayItem item = _membersList.get(i);
        if (item.getUserID() == null) {
            return false;
        }

        if (_map != null) {
            _ctx.tapItem(item);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas, MapView map, boolean shadow) {
        Projection projection = map.getProjection();

        Drawable focus = null;
        for (FamilyOverlayItem item : _membersList) {
            int radiusPixels = -1;

            if (item.getAccuracy() > 0) {
                radiusPixels = Utils.convertAccuracyToPixels(map, item.getPoint().getLatitudeE6(), item.getAccuracy());
            }

            // Circles are drawn only for the selected member, and only when the accuracy radius
            // exceeds 5 pixels; an accuracy of 0 or less leaves the radius at -1.
            if (radiusPixels > MIN_RADIUS_IN_PIXELS && item.getUserID().equals(selected_uid)) {

                Point center = new Point();
                projection.toPixels(item.getPoint(), center);

                // Inner circle
                Paint innerPaint = new Paint();
                innerPaint.setColor(Color.BLUE);
                innerPaint.setAntiAlias(true);
                // Alpha 17 out of 255 keeps the filled disc faint, while the outline uses 65.
                innerPaint.setAlpha(17);
                canvas.drawCircle(center.x, center.y, radiusPixels, innerPaint);

                // Outer circle
                Paint outerPaint = new Paint();
                outerPaint.setColor(Color.BLUE);
                outerPaint.setAntiAlias(true);
                outerPaint.setStyle(Paint.Style.STROKE);
                outerPaint.setStrokeWidth(1);
                outerPaint.setAlpha(65);
                canvas.drawCircle(center.x, center.y, radiusPixels, outerPaint);
            }

            if (item._selected)
                focus = item.getMarker(0);

        }

        // Markers are drawn after the circles so they appear on top; shadows are never drawn,
        // whatever the shadow argument says.
        super.draw(canvas, map, false);

        if (focus != null) {
            // Re-anchors the selected marker so that its bottom center sits on its point.
            boundCenterBottom(focus);
        }
    }
}
