/*
 * FrameLayout that forwards its Checkable calls to its first child. It shows that child's checked
 * state in its own drawable state, so a selector set on the layout can react to it.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableLayout extends FrameLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	public CheckableLayout(Context context) {
		super(context);
		setAddStatesFromChildren(true);
	}

	public CheckableLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
		setAddStatesFromChildren(true);
	}

	public CheckableLayout(Context context, AttributeSet attributes,
			int defStyle) {
		super(context, attributes, defStyle);
		setAddStatesFromChildren( true );
	}

	@Override
	public void setChecked(boolean checked) {
		// The first child must implement Checkable or the cast throws. With no children,
		// setChecked and toggle do nothing and isChecked returns false.
		if ( getChildCount() > 0 ) {
			((Checkable) getChildAt(0)).setChecked(checked);
		}
	}

	@Override
	public boolean isChecked() {
		boolean checked = false;
		if ( getChildCount() > 0 ) {
			checked = ((Checkable) getChildAt(0)).isChecked();
		}
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, which mergeDrawableStates writes into.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void toggle() {
		if ( getChildCount() > 0 ) {
			((Checkable) getChildAt(0)).toggle();
		}
	}
}
