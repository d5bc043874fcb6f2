/*
 * Counts down 3, 2, 1 with a fading digit, a vibration and a metric at each step, then opens
 * SendingAlert. The window background depends on the mode passed in the intent. One AlphaAnimation
 * drives the countdown: its start and repeat callbacks step the digit, and its end callback moves
 * on. Cancel finishes the activity, and the listener then does nothing further.
 */
package com.miritec.android.ui.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class CountingAlert extends BaseActivity {
	/**
	 * Decremented before use, so starting at 4 makes the first step show 3.
	 */
	private int _counter = 4;
	private ImageView _img = null;
	private Vibrator _vib = null;

	private AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.counting_alert);
		String type = getIntent().getStringExtra("com.life369.ui.STATUS_TYPE");
		if ("H".equals(type)) {		
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.counting_background).setBackgroundResource(R.drawable.red_background);
		} else if ("S".equals(type)) {
			getWindow().setBackgroundDrawableResource(R.drawable.translucent);
			findViewById(R.id.counting_background).setBackgroundResource(R.drawable.alert_bg);
		}
		
		initUI();
	}

	private void initUI() {
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				anim.reset();
				finish();
			}
		});

		_vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		_img = (ImageView) findViewById(R.id.checkin_progress);
		
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setRepeatMode(Animation.RESTART);
		// Two repeats give three plays of 1000 ms each: start shows 3, the repeats show 2 and 1,
		// and the end follows after about three seconds.
		anim.setRepeatCount(2);
		anim.setDuration(1000);
		
		// each repeat counts down one digit; at the end the check-in is sent
		anim.setAnimationListener( new Animation.AnimationListener() {

			public void onAnimationEnd(Animation arg0) {
				// After cancel, isFinishing() is true, so no further steps happen and SendingAlert
				// is not opened.
				if (isFinishing()) return;
				
				finish();
				_img.setVisibility(View.INVISIBLE);
				Intent i = createIntent(SendingAlert.class);
		        startActivity(i);
			}

			public void onAnimationRepeat(Animation animation) {
				if (isFinishing()) return;
				
				--_counter;

				int res = -1;
				switch (_counter) {
					case 3: {
						res = R.drawable.digit_three;
						Metrics.event("panic-3");
						break;
					}
					case 2: {
						res = R.drawable.digit_two;
						Metrics.event("panic-2");
						break;
					}
					case 1: {
						res = R.drawable.digit_one;
						Metrics.event("panic-1");
						break;
					}
					default: {
						break;
					}
				}

				// res stays -1 for counters outside 1 to 3, so there is no vibration and the image
				// is unchanged.
				if (res > 0) {
					_vib.vibrate(500);
					_img.setImageResource(res);
				}

			}

			public void onAnimationStart(Animation animation) {
				// The first play counts as a step, so 3 appears at once rather than after the
				// first second.
				this.onAnimationRepeat(animation);
			}
			
		});
		
		_img.setAnimation(anim);
		// Reset just before starting so the first step always shows 3.
		_counter = 4;
		anim.startNow();
	}

}
