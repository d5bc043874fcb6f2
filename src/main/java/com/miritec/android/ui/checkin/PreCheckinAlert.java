/*
 * Routes a check-in or panic request and shows the optional confirmation screen.
 * executeCheckinActivities uses the saved settings to launch either this confirmation or the next
 * step directly. It always uses the same request code so the caller can see the result. The
 * confirmation's continue button opens the countdown for "H" or the sender for "S". Its checkbox
 * turns the confirmation off for that mode.
 */
package com.miritec.android.ui.checkin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.data.Settings;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.settings.FamilyPreferencesActivity;

public class PreCheckinAlert extends BaseActivity {
	private static final String LOG_TAG = "PreCheckinAlert";

	public static void executeCheckinActivities(Activity context, String mode) {
		executeCheckinActivities(context, mode, false);
	}

	public static void executeCheckinActivities(Activity context,
			String mode, boolean bypassConfirmPopup) {
		Settings settings = Settings.loadSettings(context);
		
		Intent i = new Intent();
		
		// Example: mode "S" with showCheckinAlert true and no bypass opens this confirmation. If
		// showCheckinAlert is false, SendingAlert opens instead. Every mode other than "S" that
		// skips the confirmation goes to CountingAlert.
		if ((!bypassConfirmPopup)
				&& (("H".equals(mode) && settings.showPanicAlert) || ("S".equals(mode) && settings.showCheckinAlert))) {
			i.setClass(context, PreCheckinAlert.class);
		} else {
			i.setClass(context, "S".equals(mode) ? SendingAlert.class
					: CountingAlert.class);
		}

		i.putExtra("com.life369.ui.STATUS_TYPE", mode);

		// The request code lets the caller spot the result of this flow.
		context.startActivityForResult(i, MainActivity.PRE_CHECKIN_REQUEST);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.precheckin_alert);

		final String type = getIntent().getStringExtra("com.life369.ui.STATUS_TYPE");

		final TextView title = (TextView) findViewById(R.id.prechekin_title);
		final TextView msg = (TextView) findViewById(R.id.txt_info);
		// Tapping the info text opens the family preferences screen without closing this
		// confirmation.
		msg.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent(PreCheckinAlert.this, FamilyPreferencesActivity.class);
				startActivity(i);
			}
		});

		if ("H".equals(type)) {
			findViewById(R.id.prechekin_background).setBackgroundResource(R.drawable.red_background);
			title.setText(R.string.panic_title);
			((ImageView) findViewById(R.id.img_status)).setImageResource(R.drawable.panic_dialog);
		} else if ("S".equals(type)) {
			findViewById(R.id.prechekin_background).setBackgroundResource(R.drawable.alert_bg);
			title.setText(R.string.checkin_title);
			((ImageView) findViewById(R.id.img_status)).setImageResource(R.drawable.checkin_dialog);
		}
		// Re-parses the layout's text as HTML, so markup in the string is rendered rather than
		// shown literally.
		msg.setText(Html.fromHtml(msg.getText().toString()));

		
		View continueBtn = findViewById(R.id.continue_btn);
		
		continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                Intent i = new Intent();

                if ("H".equals(type)) {
                        i.setClass(getApplicationContext(), CountingAlert.class);
                } else if ("S".equals(type)) {
                        i.setClass(getApplicationContext(), SendingAlert.class);
                }
               

                i.putExtra("com.life369.ui.STATUS_TYPE", type);
                startActivity(i);
                
                // Clears the listener after the first tap, so a second tap can't launch the next
                // screen twice.
                findViewById(R.id.continue_btn).setOnClickListener(null);
            }
        });			

		CheckBox dont_show = (CheckBox) findViewById(R.id.prechekin_dont_show);
		dont_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				Settings settings = Settings.loadSettings(PreCheckinAlert.this);
				if ("S".equals(type)) {
					// The setting is the inverse of the box: checked means the confirmation is not
					// shown. Any type other than "S" writes the panic setting.
					settings.showCheckinAlert = !checked;
				} else {
					settings.showPanicAlert = !checked;
				}
				settings.saveSettings(PreCheckinAlert.this);
			}
		});
	}
}
