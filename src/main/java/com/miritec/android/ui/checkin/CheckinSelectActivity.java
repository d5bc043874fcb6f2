/*
 * Lets the user answer a request by checking in as safe or by asking for help. Location updates
 * start each time the screen starts. Either button closes the selector and hands the chosen mode
 * to PreCheckinAlert, which decides the next screen.
 */
package com.miritec.android.ui.checkin;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

public class CheckinSelectActivity extends BaseFamilyMemberActivity {
	private static final String LOG_TAG = "CheckinSelectActivity";
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Locating begins while the user is still choosing, before any check-in is sent.
	    LocationDispatch.startLocating(this, false);
	    
	    Metrics.event("accept-request");
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    Metrics.event("accept-request-ignore");
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.checkin_mode_selector);
		findViewById(R.id.btn_checkin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Metrics.event("accept-request-safe");
				// The selector finishes before the next screen launches, so it stays out of the
				// back stack. It is still used as the launching context.
				CheckinSelectActivity.this.finish();
				
				PreCheckinAlert.executeCheckinActivities(CheckinSelectActivity.this, "S");
			}
		});

		findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Metrics.event("accept-request-help");
				CheckinSelectActivity.this.finish();
			    
				// "H" is the mode tied to the help button and to the panic screens.
				PreCheckinAlert.executeCheckinActivities(CheckinSelectActivity.this, "H");
			}
		});
	}
}
