/*
 * A MapView that reports touches, pans, zoom changes and the start and stop of map movement to one
 * PanAndZoomListener. Touch events mark where the center was when a finger went down and report a
 * pan on release if it moved. Each draw compares the current center and zoom with the values from
 * the previous draw to decide whether the map is still moving. The listener must be set before the
 * first touch or draw, since both paths call it without a null check. correctZoomLevel and
 * zoomToBounds fit a vertical span around the center into view.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.miritec.android.utils.Log;

public class ZoneMapView extends MapView {
	
	/**
	 * Starts at -1 so the first draw always reports a zoom change.
	 */
	private int zoomLevel = -1;
	private boolean moving = false;
	private GeoPoint lastCenter;
	private GeoPoint touchCenter;
	
	private PanAndZoomListener listener;

	public ZoneMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	public ZoneMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ZoneMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnPanAndZoomListener(PanAndZoomListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		listener.onTouched();
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			touchCenter = getMapCenter();
		if(event.getAction() == MotionEvent.ACTION_MOVE)
			listener.onTouchMove();
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// Centers are compared in microdegrees (E6), so any move of one millionth of a degree
			// counts as a pan; a missing down-center also counts.
			GeoPoint center = getMapCenter();
			// the finger was lifted after the map center changed since it went down
			if(touchCenter == null || touchCenter.getLatitudeE6() != center.getLatitudeE6() || touchCenter.getLongitudeE6() != center.getLongitudeE6())
				listener.onPanReleased();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Fires on every draw that follows one where the center changed, before this frame is
		// checked.
		if(moving)
			listener.onMapMoving();
		GeoPoint currentCenter = getMapCenter();
		// Trace: first draw has no lastCenter so moving becomes true; a second draw at the same
		// center calls onMapMoving, then onMapStopped, and clears moving.
		if(lastCenter != null && lastCenter.getLatitudeE6() == currentCenter.getLatitudeE6() && lastCenter.getLongitudeE6() == currentCenter.getLongitudeE6()) {
			
			if(moving)
				listener.onMapStopped();
			moving = false;
		}
		else {
			moving = true;
		}
		if(getZoomLevel() != zoomLevel) {

			listener.onZoomChanged();
			zoomLevel = getZoomLevel();
		}
		lastCenter=getMapCenter();
	}
	
	public void correctZoomLevel(float radius) {
		Log.d("ZoneMapView", "correct zoom level called. current zoom level: " + getZoomLevel());
		// Converts the radius in meters to pixels using the equator scale at the current zoom.
		float radiusPixels = getProjection().metersToEquatorPixels(radius);
		Log.d("ZoneMapView", "radius: " + radius);
		Log.d("ZoneMapView", "width in pixels: " + radiusPixels);
		Log.d("ZoneMapView", "map view width: " + getWidth());
		Log.d("ZoneMapView", "map view height: " + getHeight());
		GeoPoint centerPoint = getMapCenter();
		Log.d("ZoneMapView", "center point: " + centerPoint.toString());
		Point pixelCenter = getProjection().toPixels(centerPoint, null);
		// Takes the points radiusPixels above and below the center pixel; with a center at y 300
		// and 100 pixels, these are y 200 and y 400.
		GeoPoint topPoint = getProjection().fromPixels(pixelCenter.x, (int)(pixelCenter.y - radiusPixels));
		centerPoint = getProjection().fromPixels(pixelCenter.x, pixelCenter.y);
		GeoPoint bottomPoint = getProjection().fromPixels(pixelCenter.x, (int)(pixelCenter.y + radiusPixels));
		Log.d("ZoneMapView", "##################################");
		Log.d("ZoneMapView", "top point: " + topPoint.getLatitudeE6()/1E6 + "," + topPoint.getLongitudeE6()/1E6);
		Log.d("ZoneMapView", "center point: " + centerPoint.getLatitudeE6()/1E6 + "," + centerPoint.getLongitudeE6()/1E6);
		Log.d("ZoneMapView", "bottom point:  " + bottomPoint.getLatitudeE6()/1E6 + "," + bottomPoint.getLongitudeE6()/1E6);
		// Both points share the center's x, so the span is mostly in latitude, about twice the
		// radius.
		zoomToBounds(topPoint,  bottomPoint);	
	}
	
	public void zoomToBounds(GeoPoint topPoint, GeoPoint bottomPoint) {
		// Min and max make the order of the two points irrelevant; the spans passed on are in
		// microdegrees.
		int minLat = Math.min(topPoint.getLatitudeE6(), bottomPoint.getLatitudeE6());
		int maxLat = Math.max(topPoint.getLatitudeE6(), bottomPoint.getLatitudeE6());
		int minLon = Math.min(topPoint.getLongitudeE6(), bottomPoint.getLongitudeE6());
		int maxLon = Math.max(topPoint.getLongitudeE6(), bottomPoint.getLongitudeE6());
		getController().zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLon - maxLon));
		Log.d("ZoneMapView", "finalZoom after: " + getZoomLevel());
	}
	
}
