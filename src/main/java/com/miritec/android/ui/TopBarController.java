package com.miritec.android.ui;

import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

/**
 * The top bar of a new-style screen: its title is the back-title label that
 * BaseActivity.setBackTitle fills on the old-style screens.
 */
public class TopBarController {
	private final TextView title;

	public TopBarController(View contentRoot) {
		title = (TextView) contentRoot.findViewById(R.id.txt_backtitle);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	/**
	 * The bar has no buttons, which is what NONE, the only mode, asks for.
	 */
	public void setMode(TitleBarMode mode) {
	}

	public void setVisibility(int visibility) {
		title.setVisibility(visibility);
	}
}
