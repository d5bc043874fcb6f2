package com.miritec.android.ui;

/**
 * Told when the back key closes the input method over an {@link EditTextBackEvent}.
 */
public interface ImeBackListener {
	/**
	 * text is what the field holds when the input method closes.
	 */
	void onImeBack(EditTextBackEvent ctrl, String text);
}
