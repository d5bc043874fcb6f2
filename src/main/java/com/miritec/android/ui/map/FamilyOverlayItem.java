/*
 * A map item for one family member, built from the member's location, name and address, with a
 * FamilyMemberDrawable as its marker and a selection flag that FamilyOverlay sets. Each call to
 * getMarker turns that flag into the state given to the marker.
 */
package com.miritec.android.ui.map;

import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseMapActivity;

public class FamilyOverlayItem extends OverlayItem {

    private String userId;
    private String firstName;
    private float accuracy;

    private Drawable d;

    private FamilyOverlay _overlay = null;

    boolean _selected = false;

    public FamilyOverlayItem(FamilyMember fm, BaseMapActivity ctx, FamilyOverlay overlay) throws RemoteException {
        // Degrees become integer microdegrees by truncation; for example, a latitude of 37.7749
        // becomes 37774900.
        super(new GeoPoint((int) (fm.getLocation().getLatitude() * 1e6),
                (int) (fm.getLocation().getLongitude() * 1e6)),
                fm.getFullName(),
                fm.getAddress());

        this._overlay = overlay;
        accuracy = fm.getLocation().getAccuracy();
        userId = fm.getUserID();
        firstName = fm.getFirstName();
        d = new FamilyMemberDrawable(ctx, ctx.getFamilyPhotoCache(), userId, firstName);
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        // These bounds put the bottom center of the marker on the geographic point.
        d.setBounds(-w / 2, -h, w / 2, 0);
        super.setMarker(d);
    }

    public void setSelected(boolean selected) {
        _selected = selected;
    }

    /**
     * The requested state is ignored: only the selection flag sets the state, and the same
     * drawable is returned every time.
     */
    public Drawable getMarker(int stateBitset) {

        // 4 marks the drawable as focused
        if (_selected)
            OverlayItem.setState(d, 4);
        else
            OverlayItem.setState(d, 0);

        return d;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public String getUserID() {
        return this.userId;
    }

    public String getFirstName() {
        return this.firstName;
    }
}
