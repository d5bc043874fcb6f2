/*
 * Explains what still works for a person on a less capable device. setupViews titles the top bar,
 * hides the other top-bar controls and fills three texts from HTML with bold spans, using a fixed
 * $5 monthly price; onServiceConnected then replaces that price with the one read from
 * getPremium().
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.utils.Log;
import com.miritec.android.ui.BaseActivity;

public class LimitedFunctionalityDeviceActivity extends BaseActivity {
	/**
	 * Log tag for the pricing failure message below.
	 */
	protected final String tag = "LimitedFunctionalityDeviceActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.limited_functionality_device_view);
		setBackTitle("Limited Functionality");		
		setupViews();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// setupViews writes txt_limited_1 again with the fixed $5 price, so the fetched price
		// shows again only if onServiceConnected runs again.
		setupViews();
	}
	
	
	private void setupViews() {
		TextView title = (TextView) findViewById(R.id.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText("Limited Functionality");
		findViewById(R.id.logo).setVisibility(View.GONE);
		findViewById(R.id.comm_bar).setVisibility(View.GONE);
        findViewById(R.id.up_button).setVisibility(View.GONE);
        findViewById(R.id.top_bar_checkable_layout).setVisibility(View.GONE);
        
        ((TextView) findViewById(R.id.txt_some_features)).setText(Html.fromHtml("Some features require " + "<b>" + "iPhone" +
        		"</b>" + " and " + "<b>" + "Android" + "</b>" + " devices"));
        ((TextView) findViewById(R.id.txt_limited_1)).setText(Html.fromHtml("You can locate this person for " + "<b>" +
        		"free 5 times" + "</b>" + ", after which the service costs " + "<b>" + "$5 a month" + "</b>."));
        ((TextView) findViewById(R.id.txt_limited_2)).setText(Html.fromHtml("To update this person's location, you will need to" +
        		" manually " + "<b>" + "push the Update button" + "</b>" + " in their profile. It won't update " +
        		"automatically."));
	}
    
	@Override
    public void onServiceConnected() {
    	super.onServiceConnected();
    	
    	try {
			// The pattern 0.## drops zero decimals and keeps at most two: 5.0 gives $5 a month,
			// 4.5 gives $4.5 a month, 4.99 gives $4.99 a month.
			TextView tv = (TextView) findViewById(R.id.txt_limited_1);
			// Format the number
	        String strPricePerMonth = "$" + new java.text.DecimalFormat("0.##")
				.format(getPremium().getMonthlyPrice()) + " a month";
			tv.setText(Html.fromHtml("You can locate this person for " + "<b>" +
	        		"free 5 times" + "</b>" + ", after which the service costs " + "<b>" + strPricePerMonth + "</b>."));
		} catch (RemoteException e) {
			// The RemoteException from getPremium() is only logged, so the text that setupViews
			// set stays in place.
			Log.d(tag, "Unable to get premium pricing");
		}
    }	
}
