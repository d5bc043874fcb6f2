/*
 * Shows a fixed troubleshooting page about settings: onCreate hands its layout to the base
 * activity, sets the same title on the back label and the top bar, hides the logo, comm bar, up
 * button and checkable area, and calls setupViews, which runs again on onActivityResult.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class ConfirmProperSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every findViewById below runs after this call and expects these ids in the resulting
		// view tree; a missing one throws on the next call.
		super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_confirm_proper_settings);
		setBackTitle("Troubleshooting Guide");
		TextView title = (TextView) findViewById(R.id.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText("Troubleshooting Guide");
		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);
		setupViews();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setupViews();
	}
	
	private void setupViews() {
		
	}
}
