/*
 * Draws a filled circle of 5 dp radius touching the bottom-right corner of its bounds, coloured by
 * the member's status code at construction.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miritec.android.data.family.FamilyMember;

/**
 * A dot in the lower right corner of a member's avatar with the member's last status: green safe,
 * red help, gray unknown.
 */
public class MemberBadgeDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	public MemberBadgeDrawable(Context context, FamilyMember member) {
		// Status 0 and 1 select the two fixed colours, and any other value falls back to gray. The
		// colour is read only once, so a later status change needs a new drawable.
		paint.setColor(member.status == 0 ? Color.rgb(46, 125, 50) : member.status == 1 ? Color.rgb(198, 40, 40) : Color.GRAY);
		// 5 dp converted to pixels: at a density of 2.0 the radius is 10 px and the dot is 20 px
		// across.
		radius = 5 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawCircle(bounds.right - radius, bounds.bottom - radius, radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
