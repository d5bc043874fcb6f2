/*
 * A dialog preference with no behaviour of its own beyond its inflated attributes.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class AboutDialog extends DialogPreference {

    public AboutDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
