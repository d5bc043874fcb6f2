/*
 * A dialog telling the user that offender display is off, with Close and Settings buttons. Both
 * buttons dismiss it, and the dismiss listener records in Settings that the notice was seen.
 * Metrics events log each showing and each choice.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.utils.Metrics;

public class OffenderOffAlert extends BaseAlert {

	
	public OffenderOffAlert(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		
		// Uses BaseAlert's layout-taking overload so the offenders_off layout replaces the default
		// alert layout.
		super.onCreate(icicle, R.layout.offenders_off);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing first fires the dismiss listener, so the notice is marked as seen on
				// this path too.
				dismiss();
				Intent settings = new Intent(getContext(), SettingsActivity.class);
				getContext().startActivity(settings);
				Metrics.event("Spam-Offender-Settings");
			}
		});
		
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Loads, changes and saves the settings, so other stored fields stay as they were.
				Settings settings = Settings.loadSettings(getContext());
				settings.offendersOffShown = true;
				settings.saveSettings(getContext());
				// Logged on every dismiss, whichever button was pressed, so it also follows the
				// settings event.
				Metrics.event("Spam-Offender-Ignore");
			}
		});	
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the dialog is shown, not once per creation.
		Metrics.event("Spam-Offender");
	}

}
