/*
 * Confirms a completed upgrade. Only the continue button returns RESULT_OK, which
 * UpgradeCcActivity needs before it finishes.
 */
package com.miritec.android.ui.instantupdate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;

public class UpgradeSuccessActivity extends BaseFamilyMemberActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.upgrade_success);
	
		TextView txtBackTitle = (TextView)findViewById(R.id.txt_backtitle);
		txtBackTitle.setText("Upgrade");

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving by back instead returns the default RESULT_CANCELED, so
				// UpgradeCcActivity, when it launched this screen, stays open.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Metrics.event("instant-up-upgrade-success");
	}
}
