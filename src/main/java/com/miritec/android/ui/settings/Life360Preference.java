/*
 * A preference that draws its title in dark grey (#333333) and otherwise behaves as the platform
 * Preference.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A preference item that is styled for this app.
 */
public class Life360Preference extends Preference {
	public Life360Preference(Context context) {
		super(context);
	}

	public Life360Preference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Life360Preference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}		
	
	@Override
    protected View onCreateView(ViewGroup parent) {
	    View v = super.onCreateView(parent);
	    // The inflated layout must hold a view with android.R.id.title, or the colour call fails
	    // on a null view.
	    TextView title = (TextView)v.findViewById(android.R.id.title);
	    title.setTextColor(Color.parseColor("#333333"));
	    return v;
    }
}
