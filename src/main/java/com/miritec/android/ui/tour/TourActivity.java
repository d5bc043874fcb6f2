/*
 * Shows a fixed series of nine full-screen tour images in an ImageSwitcher, stepped forward and
 * back by the left/right buttons or by horizontal flings. The shared index currSlidePos is clamped
 * to 0..MAX_SLIDE_POS by showNextSlide and showPreviousSlide, which call changeSlide only when the
 * index actually moved, passing slide animations that match the direction. Tapping the image fades
 * in the top and bottom bars, and they fade out again three seconds after the fade-in ends. The
 * continue button fades in on reaching the last slide and is hidden when stepping back. The tour
 * is recorded as a timed Metrics event between onStart and onStop.
 */
package com.miritec.android.ui.tour;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Metrics;

public class TourActivity extends BaseActivity implements ViewSwitcher.ViewFactory {
	/**
	 * Drawable ids in display order, indexed by currSlidePos; changeSlide reports the index plus
	 * one, so slide index 0 is "Tour-1".
	 */
	private static final int SCREENS[] = {
			R.drawable.tour_1, R.drawable.tour_2,
			R.drawable.tour_3, R.drawable.tour_4,
			R.drawable.tour_5, R.drawable.tour_6,
			R.drawable.tour_7, R.drawable.tour_8,
			R.drawable.tour_9 
	};

	ImageSwitcher tour_screen = null;
	// Gesture detection
	GestureDetector gestureDetector = null;
	GestureDetectorListener gestureListener = null;

	LinearLayout topbar = null;
	FrameLayout bottombar = null;

	Animation inFromRight = null;
	Animation inFromLeft = null;
	Animation outToRight = null;
	Animation outToLeft = null;

	Animation appear = null;
	Animation disappear = null;

	int currSlidePos = 0;
	/**
	 * Last valid index into SCREENS, 8 for the nine entries.
	 */
	int MAX_SLIDE_POS = SCREENS.length - 1;

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle, R.layout.tour_screen);

		// Animations.
		disappear = new AlphaAnimation(1.0f, 0.0f);
		disappear.setDuration(750);
		disappear.setInterpolator(new AccelerateInterpolator());

		appear = new AlphaAnimation(0.0f, 1.0f);
		appear.setDuration(750);
		appear.setInterpolator(new AccelerateInterpolator());

		// Horizontal slides only, since both vertical values are 0: in-animations start one parent
		// width off-screen (+1.0 right, -1.0 left) and end at 0, while out-animations go from 0 to
		// one width off-screen.
		inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		inFromRight.setDuration(500);

		inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		inFromLeft.setDuration(500);

		outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outToRight.setInterpolator(new AccelerateInterpolator());
		outToRight.setDuration(500);

		outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		outToLeft.setDuration(500);

		tour_screen = (ImageSwitcher) findViewById(R.id.tour_screen);
		// The factory must be set before setImageResource, because the switcher builds its image
		// views through makeView.
		tour_screen.setFactory(this);
		tour_screen.setImageResource(R.drawable.tour_1);

		// Touches go to the gesture detector, which is created further down; this works because
		// touches only arrive after onCreate has finished.
		tour_screen.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				return gestureDetector.onTouchEvent(motionEvent);
			}
		});

		tour_screen.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				animateBars();
			}
		});

		gestureListener = new GestureDetectorListener();
		gestureDetector = new GestureDetector(this, gestureListener);

		topbar = (LinearLayout) findViewById(R.id.exit_bar);
		bottombar = (FrameLayout) findViewById(R.id.bottom_bar);

		findViewById(R.id.exit_tour_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Metrics.event("tour-exit");
						finish();
					}
				});

		findViewById(R.id.left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						showPreviousSlide();
					}
				});

		findViewById(R.id.right).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						showNextSlide();
					}
				});

		findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// Both bars start hidden and are shown only when the image is tapped.
		topbar.setVisibility(View.GONE);
		bottombar.setVisibility(View.GONE);

		// appear and disappear form a chain. When appear starts, the bars become visible. When it
		// ends, disappear is scheduled 3000 ms later. When disappear ends, the bars go back to
		// GONE, which allows animateBars to run again.
		appear.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				Log.e("TourActivity", "Appear start");
				topbar.setVisibility(View.VISIBLE);
				bottombar.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				Log.e("TourActivity", "Appear End");
				tour_screen.postDelayed(new Runnable() {
					public void run() {
						Log.e("TourActivity", "onDelay...");
						topbar.setAnimation(disappear);
						bottombar.setAnimation(disappear);

						disappear.startNow();

						topbar.invalidate();
						bottombar.invalidate();
					}
				}, 3000);
			}

		});
		disappear.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				Log.e("TourActivity", "Disappear start");
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				Log.e("TourActivity", "Disappear end");
				topbar.setVisibility(View.GONE);
				bottombar.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Metrics.event("Tour", true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Metrics.endEvent("Tour");
	}

	/**
	 * Ignores taps while appear is running and while the bars are still VISIBLE, which includes
	 * the whole fade-out. Otherwise it raises the bars above the switcher and starts appear;
	 * appear's start listener then switches the bars from INVISIBLE to VISIBLE.
	 */
	void animateBars() {
		if (appear.hasStarted() && !appear.hasEnded() ||
				topbar.getVisibility() == View.VISIBLE) {
			return;
		}
		Log.e("TourActivity", "Animate bars");

		topbar.bringToFront();
		bottombar.bringToFront();

		topbar.setVisibility(View.INVISIBLE);
		bottombar.setVisibility(View.INVISIBLE);

		topbar.setAnimation(appear);
		bottombar.setAnimation(appear);

		appear.startNow();
	}

	/**
	 * ImageSwitcher calls this to create each of its child views; FIT_XY stretches every tour
	 * image to fill the whole view.
	 */
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
				ImageSwitcher.LayoutParams.FILL_PARENT,
				ImageSwitcher.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * The index is incremented first and then clamped. For example, at 8 it becomes 9, which is
	 * above 8, so it is reset to 8 and nothing changes. Going from 7 to 8 changes the slide and
	 * then fades in the continue button over 500 ms, making it VISIBLE when the fade ends.
	 */
	void showNextSlide() {
		++currSlidePos;
		if (currSlidePos > MAX_SLIDE_POS) {
			currSlidePos = MAX_SLIDE_POS;
		} 
		else {
			changeSlide(inFromRight, outToLeft);
			if (currSlidePos == MAX_SLIDE_POS) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(500);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.continue_btn).setVisibility(View.VISIBLE);
					}
				});
				findViewById(R.id.continue_btn).setAnimation(anim);
				anim.start();
			} 
		}
	}

	/**
	 * The index is clamped the same way: at 0 the decrement gives -1, which is reset to 0 with no
	 * slide change.
	 */
	void showPreviousSlide() {
		// Be sure to hide the button
		if (currSlidePos == MAX_SLIDE_POS) {
			findViewById(R.id.continue_btn).setVisibility(View.GONE);
		}
		--currSlidePos;
		if (currSlidePos < 0) {
			currSlidePos = 0;
		} 
		else {
			changeSlide(inFromLeft, outToRight);
			findViewById(R.id.continue_btn).setVisibility(View.GONE);
		}
	}

	/**
	 * A fling counts when the horizontal travel exceeds SWIPE_MIN_DISTANCE and the horizontal
	 * speed exceeds SWIPE_THRESHOLD_VELOCITY. For example, moving from x 400 to x 250 is 150
	 * pixels, which is over 120, so a fast enough fling moves to the next slide. onFling returns
	 * true only when it stepped in either direction.
	 */
	class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
		final int SWIPE_MIN_DISTANCE = 120;
		final int SWIPE_MAX_OFF_PATH = 250;
		final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				float velocityX, final float velocityY) {
			boolean rc = false;
			// Right to left
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				rc = true;
				showNextSlide();
			} 
			// Left to right
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				rc = true;
				showPreviousSlide();
			}
			return rc;
		}
	}

	/**
	 * Changes the slide to the one at the current position
	 * 
	 * @param in animation for the incoming slide
	 * @param out animation for the outgoing slide
	 */
	private void changeSlide(Animation in, Animation out) {
		Metrics.event(String.format("Tour-%d", currSlidePos + 1));

		// Both callers have already clamped currSlidePos, so this index is always within SCREENS.
		final int slideId = SCREENS[currSlidePos];
		tour_screen.setInAnimation(in);
		tour_screen.setOutAnimation(out);
		tour_screen.setImageResource(slideId);
	}
}
