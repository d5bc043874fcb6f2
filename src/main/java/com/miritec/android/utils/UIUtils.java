/*
 * Small helpers for activity layout and window appearance.
 */
package com.miritec.android.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.miritec.android.safetymap.R;

public class UIUtils {
	/**
	 * Replaces the container's contents with the inflated layout and makes the container visible.
	 * Because a root is passed, inflate attaches the layout and returns the container itself, not
	 * the new child. Null comes back for a negative layout ID or a missing container.
	 */
	public static View insertLayout(Activity activity, int layoutID, int layoutContainerID) {
		View view = null;
        if (layoutID >= 0) {  
        	ViewGroup layout = (ViewGroup)activity.findViewById(layoutContainerID);
        	if (layout != null) {
	        	layout.setVisibility(View.VISIBLE);
	            layout.removeAllViews();                
	            LayoutInflater inflater = activity.getLayoutInflater();
	            view = inflater.inflate(layoutID, layout);
        	}
        }    
        return view;
	}

	public static void makeTranslucent(Window win) {		
		win.setBackgroundDrawableResource(R.drawable.translucent);
	}

}
