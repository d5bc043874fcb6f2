/*
 * A cancelable, untitled dialog on a transparent style whose layout subclasses can swap. Its
 * helpers hide or fill a progress bar, message and button found by fixed ids. A replacement layout
 * must reuse those ids for the helpers to act.
 */
package com.miritec.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

public class BaseAlert extends Dialog {

	
	public BaseAlert(Context context) {		
		super(context, R.style.TransparentDialog);
				
		// Android requires window features before content is set, so this runs here, ahead of
		// setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		onCreate(icicle, R.layout.base_alert);
	}
	
	/**
	 * Subclasses call this with their own layout instead of super.onCreate(Bundle), which would
	 * load the default one.
	 */
	protected void onCreate(Bundle icicle, int resId) {
		
		super.onCreate(icicle);
		
		setContentView(resId);
	}	


	protected void hideProgress() {
		try {
			// When the id is absent, nothing happens, so the hide and set helpers also suit
			// layouts that lack a view.
			View bar = super.findViewById(R.id.base_alert_progress);
			if(bar != null) bar.setVisibility(View.GONE);
		}
		catch(ClassCastException e){}	
	}
	
	protected ProgressBar getProgress() {
		return (ProgressBar)findViewById(R.id.base_alert_progress);
	}
	
	protected void hideMessage() {
		try {
			TextView messageView = (TextView)super.findViewById(R.id.base_alert_message);
			if(messageView != null) messageView.setVisibility(View.GONE);			
		}
		catch(ClassCastException e){}
	}
	
	protected TextView getMessage() {
		return (TextView)findViewById(R.id.base_alert_message);
	}
	
	protected void hideButton() {
		try {
			Button button = (Button)super.findViewById(R.id.base_alert_btn);
			if(button != null) button.setVisibility(View.GONE);
		}
		catch(ClassCastException e){}
	}
	
	protected Button getButton() {
		return (Button)findViewById(R.id.base_alert_btn);
	}
	
	protected void setMessage(String message) {
		try {
			TextView messageView = (TextView)super.findViewById(R.id.base_alert_message);
			if(messageView != null) {
				messageView.setText(message);
				// Redraws the view so the new text shows at once.
				messageView.invalidate();
			}
		}
		catch(ClassCastException e){}
	}

}
