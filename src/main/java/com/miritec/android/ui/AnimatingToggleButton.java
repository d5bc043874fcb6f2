/*
 * ToggleButton that, when its checked state actually changes, stops any animation it holds and
 * restores the compound drawables it saved.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ToggleButton;

public class AnimatingToggleButton extends ToggleButton {
	private Drawable compoundDrawables[];
	private Animation animation;

	public AnimatingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatingToggleButton(Context context) {
		super(context);
	}

	public void setChecked(boolean locked) {
		// Setting the same state again leaves the animation and the drawables untouched.
		if(locked != isChecked()){
			resetState();
		}
		super.setChecked(locked);
	}
	private void resetState(){
		// Cancel any running animation and restore the saved compound drawables.
		if(animation != null){

			// Animation.cancel exists only above API level 7, so on older devices the reference is
			// just dropped.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				animation.cancel();
			}
			animation = null;
		}
		if(compoundDrawables!= null){
			// The saved array is ordered left, top, right, bottom, which matches this call.
			setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
			compoundDrawables = null;
		}
	}

}
