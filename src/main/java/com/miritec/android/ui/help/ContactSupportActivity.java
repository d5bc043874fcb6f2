/*
 * Shows a fixed support page: onCreate gives its layout to the base activity, titles the back
 * label and the top bar alike, hides the other top-bar controls and calls setupViews, which
 * onActivityResult calls again.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class ContactSupportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The lookups that follow depend on this call, since findViewById returns null for an id
		// not in the resulting view tree and the next call then throws.
		super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_contact_support);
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
