/* Stand-in, written for this project, for the AmazingListView library (not served by any
 * registry): only what the app uses. */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose adapter is an AmazingAdapter; the pinned header view, filled by the adapter for the
 * first row shown, is drawn over the top of the list.
 */
public class AmazingListView extends ListView {

    private View pinnedHeader;
    private AmazingAdapter adapter;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = (AmazingAdapter) adapter;
        super.setAdapter(adapter);
    }

    @Override
    public AmazingAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeader == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Always pinned at the top, unlike the real AmazingListView, which also hides it or pushes
        // it up as the next section nears.
        adapter.configurePinnedHeader(pinnedHeader, getFirstVisiblePosition());
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
        pinnedHeader.draw(canvas);
    }
}
