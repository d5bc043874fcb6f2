/*
 * A preference category whose header is grey text (#9a9a9a) on a light grey background (#ddddd8).
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Pretty preference category.
 */
public class Life360PreferenceCategory extends PreferenceCategory {
	public Life360PreferenceCategory(Context context) {
		super(context);
	}

	public Life360PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Life360PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}		
	
    @Override
    protected View onCreateView(ViewGroup parent) {
        // The cast needs the view built by the superclass to be a TextView itself; with any other
        // root view it throws ClassCastException.
        final TextView titleView = (TextView)super.onCreateView(parent);
        titleView.setBackgroundColor(Color.parseColor("#ddddd8"));
        titleView.setTextColor(Color.parseColor("#9a9a9a"));
        return titleView;
    }
}
