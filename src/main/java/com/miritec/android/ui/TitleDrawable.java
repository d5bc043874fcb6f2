/*
 * Draws a single line of title text centered in its bounds, cutting it with a trailing "..." when
 * it is wider than the bounds less a margin on each side. The caller's Paint sets font, size and
 * color.
 */
package com.miritec.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TitleDrawable extends Drawable {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "TitleDrawable";
	
	/**
	 * Horizontal padding in pixels on each side; the text must fit within width minus 2 * MARGIN.
	 */
	private static final int MARGIN = 4;
	
	private String title;
	private Paint paint;
	private int alpha;
	
	public TitleDrawable(String title, Paint titlePaint) {
		this.title = title; 
		this.paint = titlePaint;
	}
				
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		
		float width = paint.measureText(title);
		
		String text = title;
		
		// With bounds 100 wide the limit is 92; a title measuring 120 is shortened.
		if(width > bounds.width() - 2 * MARGIN) {
									
			// Starts from the title without its last character plus "...". Each loop pass removes
			// the character just before the ellipsis ("Hello" gives "Hell..." then "Hel...") until
			// it fits or only "..." is left.
			StringBuilder builder = new StringBuilder(title.substring(0, title.length() - 1));
			builder.append("...");
			
			while(builder.length() > 3) {
				width = paint.measureText(builder.toString());
				if(width > bounds.width() - 2 * MARGIN) {
					builder.deleteCharAt(builder.length() - 4);
				} else break;
			}
			
			text = builder.toString();
		}
		
		// width holds the last measured width, so the cut text is centered too.
		float left = bounds.left + (bounds.width() - width) / 2;
		// ascent is negative, so with height 40 and ascent -12 the baseline is top + 26, centering
		// the glyphs' upper part.
		float baseline = bounds.top + (bounds.height() - paint.ascent()) / 2;
				
		canvas.drawText(text, left, baseline, paint);
	}
	
	@Override
	public void setAlpha(int a) {
		alpha = a;		 		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// not used
		
	}

	@Override
	public int getOpacity() {
		// Translucent, since only the text pixels are drawn.
		return PixelFormat.TRANSLUCENT;
	}

	
}
