package com.miritec.android.ui;

/**
 * What the top bar of a new-style screen offers besides its title; NONE is a bar with no buttons.
 */
public enum TitleBarMode {
	NONE
}
