package com.miritec.android.ui.zonealerts;

/**
 * Told of touches, pans and zoom changes on a map: ZoneMapView calls the touch, pan-release, moving,
 * stopped and zoom methods, EnhancedMapView the pan start, pan end and zoom ones. Each does nothing
 * unless overridden.
 */
public interface PanAndZoomListener {
	default void onTouched() { }

	default void onTouchMove() { }

	default void onPanReleased() { }

	default void onMapMoving() { }

	default void onMapStopped() { }

	default void onZoomChanged() { }

	default void onPanStarted() { }

	default void onPanEnded() { }
}
