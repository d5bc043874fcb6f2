/*
 * Shows the accuracy help screen, which has four buttons: request, instant update, GPS and
 * background. Each button opens a popup dialog built from its own layout. Every popup comes from
 * createAlert, which builds a new Dialog on each click and wires its close button, so nothing is
 * kept between clicks. A help-accuracy metrics event is recorded each time the screen starts.
 */
package com.miritec.android.ui.help;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class HelpImproveActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.help_accuracy_screen);
		
		TextView txt_backtitle = (TextView)findViewById(R.id.txt_backtitle);
		txt_backtitle.setText(R.string.help_accuracy_title);
		
		// Each button differs only in the layout resource it passes. Adding a popup means a new
		// layout with a btnCloseAlert button and one more listener like these.
		Button btnAccurancyPerson = (Button)findViewById(R.id.btnAccurancyPerson);
		btnAccurancyPerson.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						createAlert(v.getContext(), R.layout.help_accuracy_request_alert).show();
					}
				});
		
		Button btnAccurancyUpdate = (Button)findViewById(R.id.btnAccurancyUpdate);
		btnAccurancyUpdate.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						createAlert(v.getContext(), R.layout.help_accuracy_instant_alert).show();
					}
				});		
		
		Button btnAccurancyGPS = (Button)findViewById(R.id.btnAccurancyGPS);
		btnAccurancyGPS.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						createAlert(v.getContext(), R.layout.help_accuracy_gps_alert).show();
					}
				});			
		
		Button btnAccurancyBackground = (Button)findViewById(R.id.btnAccurancyBackground);
		btnAccurancyBackground.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						createAlert(v.getContext(), R.layout.help_accuracy_background_alert).show();
					}
				});		
	}
	
	/**
	 * Builds, but does not show, a PopupDialogTheme dialog from the given layout. The layout must
	 * contain a button with id btnCloseAlert, because its listener is set without a null check.
	 * Pressing that button dismisses the dialog the listener closes over.
	 */
	private Dialog createAlert(final Context aContext, int aResId) {
		final Dialog result = new Dialog(aContext, R.style.PopupDialogTheme);
		result.setContentView(aResId);
		
		final View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				result.dismiss();
			}
		};
		
		final Button btnCloseAlert = (Button) result.findViewById(R.id.btnCloseAlert);
		btnCloseAlert.setOnClickListener(closeListener);
		
		return result;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    Metrics.event("help-accuracy");
	}
}
