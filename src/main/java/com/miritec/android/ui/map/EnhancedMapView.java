package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.zonealerts.PanAndZoomListener;

/**
 * Map view that watches its own redraws to report pan start, pan end and zoom changes to an
 * optional PanAndZoomListener.
 */
public class EnhancedMapView extends MapView {
	
	private static final String TAG = null;
	
	private BaseMapActivity mapHost;
	/**
	 * Starts at -1, which no real zoom level equals, so the first draw always reports a zoom
	 * change.
	 */
	private int lastZoomLevel = -1;	
	private GeoPoint lastCenter;
	private boolean isPanning = false;
	private PanAndZoomListener panZoomListener;
	private GestureDetector gestureDetector;

	public EnhancedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EnhancedMapView(Context context, String apiKey) {
		super(context, apiKey);
		// This constructor requires the context to be a BaseMapActivity implementing both gesture
		// listener interfaces, otherwise the casts throw ClassCastException.
		mapHost = (BaseMapActivity) context;
		gestureDetector =  new GestureDetector((GestureDetector.OnGestureListener)context);
		gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener)context);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Panning
		
		// Let listeners know that panning is in progress
		if (isPanning && panZoomListener != null)
			panZoomListener.onPanStarted();
		
		// Check to see if the map center point has changed...this will
		// tell us if we have started or stopped panning.
		GeoPoint newCenter = getMapCenter();
		// Panning is inferred by comparing centers between draws: an unchanged center ends a pan,
		// a moved center (or the first draw, with no cached center) marks one in progress.
		if (lastCenter != null &&
				(lastCenter.getLatitudeE6() == newCenter.getLatitudeE6()) &&
				(lastCenter.getLongitudeE6() == newCenter.getLongitudeE6())) {
			// onPanEnded fires only on the first still frame after movement, because isPanning is
			// cleared right after.
			if (isPanning && panZoomListener != null)
				panZoomListener.onPanEnded();
			isPanning = false;
		} else {
			// Every draw while the center keeps moving makes the next draw call onPanStarted
			// again, so listeners get it repeatedly, not once.
			isPanning = true;				
		}
		
		// Zooming
		
		// Let listener know of zoom change
		if (getZoomLevel() != lastZoomLevel) {		
			if (panZoomListener != null) 
				panZoomListener.onZoomChanged();
			// Cached only after notifying, so the listener sees the new level from getZoomLevel()
			// while the change is still pending here.
			lastZoomLevel = getZoomLevel();
		}
		
		// Cache the center so we can check for panning changes
		lastCenter = getMapCenter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The host's gesture and double-tap listeners hear each touch the map gets.
		if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	/**
	 * Passing null stops all pan and zoom notifications.
	 */
	public void setOnPanAndZoomListener(PanAndZoomListener panZoomListener) {
		this.panZoomListener = panZoomListener;
	}
}
