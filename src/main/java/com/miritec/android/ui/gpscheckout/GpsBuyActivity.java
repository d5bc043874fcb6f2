/*
 * Shows the GPS device offer and routes the user either to decline, which finishes with RESULT_OK,
 * or to buy, which opens GpsCheckoutActivity under request code 102. The result stays 105 until
 * one of these paths replaces it. A checkout result other than 105 is passed up, this screen
 * closes, and the metrics event begun in onStart ends.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.alerts.GpsDetailsAlert;
import com.miritec.android.utils.Metrics;

public class GpsBuyActivity extends BaseFamilyMemberActivity
{

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.gps_buy_screen);

		// 105: not purchased
		setResult(105);

		findViewById(R.id.no_thanks_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = createIntent(GpsCheckoutActivity.class);
				// onActivityResult matches this request code, and GpsCheckoutActivity forwards its
				// own success result back under it.
				startActivityForResult(i, 102);
			}
		});

		TextView details = (TextView)findViewById(R.id.gps_txt);
		SpannableString text = new SpannableString("Our palm size GPS tracking device will allow you to track people, pets or things with this app! Full Details");

        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
				Intent i = createIntent(GpsDetailsAlert.class);
				startActivity(i);
            }
        };

		// Characters 96-108 are the trailing "Full Details" link
		text.setSpan(clickableSpan, 96, 108, 0);
		// The color and bold spans cover the same range as the click span, so the tappable text
		// looks like a link.
		text.setSpan(new ForegroundColorSpan(0xff0000ff), 96, 108, 0);
		text.setSpan(new StyleSpan(Typeface.BOLD), 96, 108, 0);

		// Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
		details.setMovementMethod(LinkMovementMethod.getInstance());
		details.setText(text, TextView.BufferType.SPANNABLE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Metrics.event("ZoomBackPurchase", true);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);

		// A 105 result means checkout ended without a purchase, so this screen stays open for
		// another try.
		if (request == 102 && result != 105)
		{
			setResult(result);
			finish();

			Metrics.endEvent("ZoomBackPurchase");
		}
	}

	
}
