/*
 * Shows the help screen layout and opens FaqActivity or TourActivity from its two buttons,
 * recording a "help" metrics event each time the screen starts.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.tour.TourActivity;
import com.miritec.android.utils.Metrics;

/**
 * Help menu of the map screen: the FAQ and the tour.
 */
public class HelpActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.help_screen);

		findViewById(R.id.faq_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HelpActivity.this, FaqActivity.class));
			}
		});

		findViewById(R.id.tour_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HelpActivity.this, TourActivity.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logged in onStart rather than onCreate, so coming back from the FAQ or the tour is
		// counted again.
		Metrics.event("help");
	}
}
