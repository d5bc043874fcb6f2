/*
 * Runs a translucent activity that asks the user to rate the app. "No" logs a metric and closes
 * it. "Rate" logs a metric, opens the store page and closes it.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.data.Constants;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;

public class RateAlert extends BaseActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.rate_alert);
		
	    getWindow().setBackgroundDrawableResource(R.drawable.translucent);
        findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
		        Metrics.event("apprater-ignore");
				finish();					
			}        	
        });

        findViewById(R.id.bt_rate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Metrics.event("apprater-review");

				Intent i = new Intent();
                i.setAction("android.intent.action.VIEW");
                // APP_MARKET_LINK is used as a format string; this app's package name fills it to
                // build the store URI.
                i.setData(Uri.parse(String.format(Constants.APP_MARKET_LINK, getApplicationContext().getPackageName())));
                startActivity(i);
                
                finish();
			}        	
        });
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        Metrics.event("apprater-show");

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// onStop runs on every way of leaving, including either button and the back key, so each
		// one marks the app as rated.
		RateHelper.setRated(this);
		
	}

}
