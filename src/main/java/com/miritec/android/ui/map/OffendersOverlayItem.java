/*
 * Map item for one offender that opens an offender alert dialog when tapped and compares equal to
 * another offender item by the offender's UID.
 */
package com.miritec.android.ui.map;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.data.safety.Offender;
import com.miritec.android.ui.alerts.OffenderAlert;

public class OffendersOverlayItem extends AlertableOverlayItem {

    final Offender _offender;
    
    public OffendersOverlayItem(Offender offender) {
        // Title and snippet are empty; the offender's details appear only in the dialog built by
        // prepareOnTapDialog.
        super(offender.getPoint(), "", "");
        _offender = offender;
    }

    @Override
    public Dialog prepareOnTapDialog(Context ctx) {
        return new OffenderAlert(ctx, _offender);
    }

    @Override
    public String getUID() {
        return _offender._uid;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OffendersOverlayItem)) {
            return false;
        }        
        // TextUtils.equals also treats two null UIDs as equal.
        return TextUtils.equals(getUID(), ((OffendersOverlayItem)o).getUID());
    }
}
