/*
 * Drawable wrapper that clips an inner drawable to a rounded rectangle and outlines it in black.
 * Each draw recomputes the inset bounds and path from the current bounds. Sizes, alpha, color
 * filter and opacity all pass through to the inner drawable.
 */
package com.miritec.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {

	private Drawable innerDrawable;
	private float corner;
			
	public RoundRectDrawable(Drawable innerDrawable, float corner) {
		this.innerDrawable = innerDrawable;
		this.corner = corner;		 
	}

	@Override
	public void draw(Canvas canvas) {
		// Copied so the drawable's own bounds stay unchanged. Bounds 0,0,100,50 become top 1,
		// bottom 47, a drawn height of 46.
		Rect bounds = new Rect(getBounds());
		bounds.bottom -= 3;
		bounds.top += 1;
		
		innerDrawable.setBounds(bounds);
		
		Path path = new Path();		
		
		path.addRoundRect(new RectF(bounds), corner, corner, Path.Direction.CW);
				
		// Save and restore keep the clip from leaking into the outline stroke and later drawing on
		// the canvas.
		canvas.save();
		canvas.clipPath(path);
		innerDrawable.draw(canvas);
		canvas.restore();
		
		Paint stroke = new Paint();
		stroke.setColor(Color.BLACK);
		stroke.setStyle(Style.STROKE);
		stroke.setStrokeWidth(1);
		stroke.setAntiAlias(true);
		
		// The 1px anti-aliased outline is drawn without the clip, so it sits on the rounded edge.
		canvas.drawPath(path, stroke);
		
	}

	@Override
	public int getIntrinsicWidth() {
		// Intrinsic and minimum sizes report the inner drawable's values, not the trimmed drawing
		// area.
		return innerDrawable.getIntrinsicWidth();
	}
	
	@Override
	public int getIntrinsicHeight() {
		return innerDrawable.getIntrinsicHeight();
	}
	
	@Override
	public int getMinimumWidth() {
		return innerDrawable.getMinimumWidth();
	}
	
	@Override
	public int getMinimumHeight() {
		return innerDrawable.getMinimumHeight();
	}
		
	@Override
	public void setAlpha(int alpha) {
		// Only the inner drawable takes the alpha; the black outline stays opaque.
		innerDrawable.setAlpha(alpha);
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		innerDrawable.setColorFilter(cf);
	
	}

	@Override
	public int getOpacity() {
		return innerDrawable.getOpacity();
	}

}
