/* Stand-in for the AmazingListView library's list (not served by any registry): only the members
 * its callers use. A ListView that draws a pinned header over its top, showing the section of the
 * first visible row as its AmazingAdapter configures it. */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class AmazingListView extends ListView {
    private View pinnedHeader;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;
        invalidate();
    }

    @Override
    public AmazingAdapter getAdapter() {
        return (AmazingAdapter) super.getAdapter();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeader == null || getAdapter() == null || getAdapter().getCount() == 0) return;
        getAdapter().configurePinnedHeader(pinnedHeader, getFirstVisiblePosition());
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
        drawChild(canvas, pinnedHeader, getDrawingTime());
    }
}
