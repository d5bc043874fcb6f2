/*
 * EditText that reports the Back key to a listener, together with the current text, before the
 * input method handles the key.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent extends EditText {

	private ImeBackListener imeBackListener;

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean ret;
		// Only the key release calls the listener, so one press notifies once. Returning false
		// leaves Back for the input method to handle. Other keys, and all keys when no listener is
		// set, go through the normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP
				&& imeBackListener != null) {
			imeBackListener.onImeBack(this, this.getText().toString());
			ret = false;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	public void setOnEditTextImeBackListener(ImeBackListener imeBackListener) {
		this.imeBackListener = imeBackListener;
	}
}
