package com.miritec.android.ui.gpscheckout;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

/**
 * Confirmation after a successful GPS device order; Continue reports RESULT_OK to the checkout
 * screen, which passes it up.
 */
public class GpsCheckoutSuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.checkout_success_screen);

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only Continue reports RESULT_OK; leaving by back gives the checkout screen
				// RESULT_CANCELED.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, so coming back to this screen counts again.
		Metrics.event("ZoomBackPurchase-Success");
	}
}
