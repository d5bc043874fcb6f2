/*
 * A RelativeLayout that fills its whole measured area with a mostly opaque dark gray before
 * drawing its children, giving them a shaded backdrop.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TransparentRelativePanel extends RelativeLayout {
	
	private Paint paint;

	public TransparentRelativePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public TransparentRelativePanel(Context ctx) {
		super(ctx);
		initPaint();
	}
	
	private void initPaint() {
		paint = new Paint();
		// Alpha 225 of 255 with equal RGB of 75 gives a dark gray that lets a little of the
		// background through.
		paint.setARGB(225, 75, 75, 75);
		paint.setAntiAlias(true);	
	}
	
	/**
	 * The new paint is used from the next draw; nothing here forces a redraw.
	 */
	public void setInnerPaint(Paint p) {
		paint = p;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// Radii of 0 give square corners; drawing before super.dispatchDraw keeps the children on
		// top.
		canvas.drawRoundRect(rect, 0, 0, paint);
		super.dispatchDraw(canvas);
	}
}
