package com.miritec.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android parcels a screen's result intent as the screen finishes, so its caller gets a copy and
 * what the screen does to the extras afterwards does not reach it; Robolectric keeps the intent.
 */
@Implements(Activity.class)
public class ShadowParcelledResultActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void finish() {
        Intent result = getResultIntent();
        if (result != null) {
            // Writing and reading back through a parcel gives a separate copy of the intent and
            // its extras.
            Parcel parcel = Parcel.obtain();
            result.writeToParcel(parcel, 0);
            // Rewound, or reading would start at the end of what was written.
            parcel.setDataPosition(0);
            setResult(getResultCode(), Intent.CREATOR.createFromParcel(parcel));
            // Recycled only after the copy is made.
            parcel.recycle();
        }
        super.finish();
    }
}
