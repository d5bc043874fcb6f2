/*
 * Shows one public office in a dialog with its icon, name, address and phone number. When shown,
 * it records a metric for the office type. Tapping the phone number places a call, and closing the
 * dialog offers the rate prompt.
 */
package com.miritec.android.ui.alerts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseAlert;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;

public class OfficeAlert extends BaseAlert {
	private PublicOffice office = null;
	public OfficeAlert(Context context, PublicOffice office) {
		super(context);
		// Android requires window features to be requested before content is set, so this runs in
		// the constructor, ahead of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.office = office;
		setCancelable(true);
	}

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.office_alert);
		initUI();
	}
	
	public void show() {
		super.show();
		
		// office types: 0 fire, 1 police, 2 hospital
		switch(office.type) {
		  case 0:
			  Metrics.event("resources-fire");
			  break;
		  case 1:
			  Metrics.event("resources-police");
			  break;
		  case 2:
			  Metrics.event("resources-hospital");
			  break;
		  // Types other than 0, 1 and 2 record no metric.
		  default:
			  break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	    // Every close, whether by button or by cancel, leads to the rate prompt.
	    RateHelper.showRate(getContext());
	}
	
	private void initUI() {
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (isShowing()) {
					dismiss();
				}
			}        	
        });
        
        ImageView img = (ImageView) findViewById(R.id.title_img);
        // The icon is the same marker resource the office uses.
        img.setImageResource(office.getMarkerResId());
        
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(office.title);
        
        tv = (TextView) findViewById(R.id.address1);
        tv.setText(office.getAddress1());

        tv = (TextView) findViewById(R.id.address2);
        tv.setText(office.getAddress2());
        
        tv = (TextView) findViewById(R.id.phone);
        tv.setText(office.phone);
        tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL dials the number directly rather than opening the dialer. Android
				// only allows this when the app holds the call-phone permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + office.phone));
				getContext().startActivity(intent);
			}        	
        });
        
	}
}
