/*
 * Shows a failed check-in screen, colored by mode, with one retry button. Retry starts the flow
 * again for the same mode and closes this screen.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;

public class FailedSentAlert extends BaseActivity {
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.failed_checkin_alert);
		String type = getIntent().getStringExtra("com.life369.ui.STATUS_TYPE");
		if ("H".equals(type)) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.background).setBackgroundResource(R.drawable.red_background);
		} else if ("S".equals(type)) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.background).setBackgroundResource(R.drawable.alert_bg);
		}
		initUI();
	}

	private void initUI() {
		Button btn = (Button) findViewById(R.id.btn1);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// "S" resends directly through SendingAlert, while "H" reruns the countdown in
				// CountingAlert. For any other type the screen just closes.
				String type = getIntent().getStringExtra("com.life369.ui.STATUS_TYPE");
				if ("S".equals(type)) {
					Intent i = createIntent(SendingAlert.class);
					startActivity(i);
				} else if ("H".equals(type)) {
					Intent i = createIntent(CountingAlert.class);
					startActivity(i);
				}
				finish();
			}

		});
	}

}
