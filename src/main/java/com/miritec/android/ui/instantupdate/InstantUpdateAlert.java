/*
 * Shows a translucent prompt offering an upgrade whose price comes from the launching intent.
 * Cancel just closes it, while proceed opens UpgradeCcActivity for card entry and closes the
 * prompt.
 */
package com.miritec.android.ui.instantupdate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

public class InstantUpdateAlert extends BaseFamilyMemberActivity {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = InstantUpdateAlert.class.getSimpleName();
	private String upgradePrice;

	@Override
	protected void onStart() {
		super.onStart();
		
		// This sits in onStart rather than onCreate, so the event fires each time the prompt
		// becomes visible, not only when it is built.
		Metrics.event("instant-up");
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.instant_update);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.btn_proceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = createIntent(UpgradeCcActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.txt_upgrade);
		// The layout's own text is the format string, and its placeholder is filled with the cost
		// extra; if that extra is absent, getStringExtra yields null.
		String newText = String.format(textView.getText().toString(), getIntent().getStringExtra("com.miritec.ui.INSTANT_UPDATE_COST"));
		textView.setText(newText);
	}

}
