package com.miritec.android.ui.zonealerts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * The place being added or edited, in a colour of its own.
 */
public class CurrentPlaceOverlay extends PlacesOverlay {

	public CurrentPlaceOverlay(Drawable defaultMarker, AddPlaceActivity activity) {
		// Alpha 90 against the 60 of other places' circles, so the edited place shows stronger.
		super(defaultMarker, Color.argb(90, 230, 120, 0));
	}
}
