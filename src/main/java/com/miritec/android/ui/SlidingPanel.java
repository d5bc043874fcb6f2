/*
 * A LinearLayout panel that slides vertically in or out by its own layout height. It swallows
 * every touch event. Each expand call flips the expanded flag and starts the matching animation,
 * and the collapse listener hides the panel once it finishes.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Animation length in milliseconds for both directions.
	 */
	private int duration = 100;
	/**
	 * Tracks the current state; expand flips it before animating, so writing it directly changes
	 * the direction of the next call.
	 */
	public boolean expanded = false;

	public SlidingPanel(Context context) {
		super(context);
	}
	public SlidingPanel(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch so taps on the panel do not reach views behind it.
		return true;
	}

	/**
	 * Collapse ends by setting the panel GONE, so it no longer takes space or draws.
	 */
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {

		}
		public void onAnimationStart(Animation animation) {
		}
	};

	Animation.AnimationListener expandListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.VISIBLE);
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Slides by getLayoutParams().height used as pixels. With height 200, expanding starts 200px
	 * below and ends in place, and collapsing moves 200px down. A non-exact height such as
	 * WRAP_CONTENT gives a tiny negative offset.
	 */
	public void expand() {
		expanded = !expanded;
		TranslateAnimation anim = null;
		if (expanded) {
			anim = new TranslateAnimation(0.0f, 0.0f, getLayoutParams().height, 0.0f);
			anim.setAnimationListener(expandListener);
		}
		else {
			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getLayoutParams().height);
			anim.setAnimationListener(collapseListener);
		}
		anim.setDuration(duration);
		anim.setInterpolator(new AccelerateInterpolator(0.2f));
		startAnimation(anim);
	}
}
