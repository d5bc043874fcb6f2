package com.miritec.android.ui.zonealerts;

/**
 * Told of touches, pans and zoom changes on a map: ZoneMapView calls the touch, pan-release, moving,
 * stopped and zoom methods, EnhancedMapView the pan start, pan end and zoom ones.
 */
public interface PanAndZoomListener {
	/**
	 * Callers only notify: no method takes or returns anything, so any state stays in the
	 * listener.
	 */
	public void onTouched();

	public void onTouchMove();

	public void onPanReleased();

	public void onMapMoving();

	public void onMapStopped();

	public void onZoomChanged();

	public void onPanStarted();

	public void onPanEnded();
}
