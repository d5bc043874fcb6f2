/*
 * Shows a fixed troubleshooting page: onCreate passes its layout to the base activity, gives the
 * back label and the top bar the same title, hides the other top-bar controls, then calls
 * setupViews, which onActivityResult repeats.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class CheckTheBasicsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The lookups below run after this call; if any of these ids is absent from the resulting
		// view tree, findViewById returns null and the next call throws a NullPointerException.
		super.onCreate(savedInstanceState, R.layout.troubleshooting_guide_check_the_basics);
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
