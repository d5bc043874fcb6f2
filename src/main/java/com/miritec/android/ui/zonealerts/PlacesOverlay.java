/*
 * Keeps a list of place items for an ItemizedOverlay. Each draw pass paints every place's radius
 * circle in the overlay's colour, then lets the base class draw the markers over the circles.
 * Every change to the list is followed by populate(), which the base class needs before it reads
 * size and createItem again.
 */
package com.miritec.android.ui.zonealerts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Places drawn on a map: each one's circle of its radius, and its marker.
 */
public class PlacesOverlay extends ItemizedOverlay<PlaceOverlayItem> {
	private final List<PlaceOverlayItem> items = new ArrayList<PlaceOverlayItem>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PlacesOverlay(Drawable defaultMarker, Activity activity) {
		this(defaultMarker, Color.argb(60, 30, 90, 200));
	}

	/**
	 * Package-private so a subclass can pass its own circle colour.
	 */
	PlacesOverlay(Drawable defaultMarker, int circleColor) {
		super(defaultMarker);
		paint.setColor(circleColor);
		populate();
	}

	/** The pin drawn for a place, its bottom centre on the place. */
	public static Drawable getPlaceMarker(Context context, GeofencePlace place) {
		return boundCenterBottom(context.getResources().getDrawable(R.drawable.place_marker));
	}

	public void clear() {
		items.clear();
		populate();
	}

	public void setItem(PlaceOverlayItem item) {
		items.clear();
		addItem(item);
	}

	public void addItem(PlaceOverlayItem item) {
		items.add(item);
		populate();
	}

	@Override
	protected PlaceOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Circles go only in the non-shadow pass, so each is drawn once per frame rather than once
		// per pass.
		if (!shadow) {
			for (PlaceOverlayItem item : items) {
				Point at = mapView.getProjection().toPixels(item.getPoint(), null);
				// metersToEquatorPixels measures at the equator; dividing by the cosine of the
				// place's latitude enlarges the circle for that latitude, so at 60 degrees, where
				// the cosine is 0.5, a circle is twice its equator size.
				float radius = mapView.getProjection().metersToEquatorPixels(item.place.getRadius())
						/ (float) Math.cos(Math.toRadians(item.place.getLocation().getLatitude()));
				canvas.drawCircle(at.x, at.y, radius, paint);
			}
		}
		super.draw(canvas, mapView, shadow);
	}
}
