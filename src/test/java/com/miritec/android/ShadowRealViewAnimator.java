package com.miritec.android;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part (robolectric.properties): Robolectric's own ViewAnimator shadow keeps the
 * displayed child apart from the real field that ImageSwitcher and ViewSwitcher read, so a switched
 * image goes into the hidden view. Here Android's own ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
