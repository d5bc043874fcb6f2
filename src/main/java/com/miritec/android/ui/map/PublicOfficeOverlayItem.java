/*
 * Map item for one public office: its title and address come from the office, tapping it opens an
 * office alert dialog, and items compare equal by office UID.
 */
package com.miritec.android.ui.map;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.ui.alerts.OfficeAlert;

public class PublicOfficeOverlayItem extends AlertableOverlayItem {
    
    public final PublicOffice _office;
    
    public PublicOfficeOverlayItem(PublicOffice office) {
        // Title and snippet are read from the office only once, when the item is constructed.
        super(office.getPoint(), office.title, office.getAddress());
        _office = office;
    }

    @Override
    public Dialog prepareOnTapDialog(Context ctx) {
        return new OfficeAlert(ctx, _office);
    }

    @Override
    public String getUID() {
        return _office._uid;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires an exact class match rather than an instanceof test, so an instance of a
        // subclass never equals a plain PublicOfficeOverlayItem.
        if (!o.getClass().equals(this.getClass())) {
            return false;
        }
        
        final PublicOfficeOverlayItem item = (PublicOfficeOverlayItem)o;
        // Two items whose UIDs are both null count as equal.
        return TextUtils.equals(item.getUID(), getUID());
    }
}
