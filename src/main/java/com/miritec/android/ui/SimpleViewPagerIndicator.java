/*
 * Draws one dot per ViewPager page, highlights the current page, and turns the pager to a dot's
 * page when that dot is tapped. setViewPager makes this view the pager's page-change listener, so
 * onPageSelected moves the highlight. A listener passed to setOnPageChangeListener then receives
 * every callback. Dots are built only by refreshDots, which a caller must run after the pager and
 * its adapter are set, and again whenever the page count changes. setCurrentItem expects one dot
 * for each page.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	
	private static final String TAG = SimpleViewPagerIndicator.class.getSimpleName();
	
    /**
     * One listener serves every dot and reads the page from the dot's tag.
     */
    private View.OnClickListener dotClickListener = new DotClickListener(this);
    private LinearLayout indicatorContainer;
    /**
     * Holds the ImageView dots in page order, index i for page i; only refreshDots fills it.
     */
    private List dotViews;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private Context context;
    ViewPager viewPager;

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initView();
    }
    
    public SimpleViewPagerIndicator(Context context) {
        super(context);
        this.context = context;
        this.initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // indicatorContainer and dotViews are set only when an inflater is found.
        if (inflater != null) {
            inflater.inflate(R.layout.view_pager_indicator, this);
            this.indicatorContainer = (LinearLayout)this.findViewById(R.id.pager_indicator_container);
            this.dotViews = new ArrayList();
        }
    }

    public void refreshDots() {
        // Without a pager or an adapter nothing changes, and any dots from an earlier call stay.
        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
        	
            indicatorContainer.removeAllViews();
        	// Both the views and the list are cleared, so index i matches page i again after the
        	// rebuild.
        	dotViews.removeAll(dotViews);
        	
            for (int i = 0; i < this.viewPager.getAdapter().getCount(); ++i) {
                ImageView imageView = new ImageView(this.context);
                if (i == this.viewPager.getCurrentItem()) {
                    imageView.setImageResource(R.drawable.progress_dot_selected);
                } else {
                    imageView.setImageResource(R.drawable.progress_dot_unselected);
                }
                // The tag holds the page index that DotClickListener turns to.
                imageView.setTag(Integer.valueOf(i));
                imageView.setOnClickListener(this.dotClickListener);
                this.dotViews.add(imageView);
                this.indicatorContainer.addView(imageView);
            }
        }
    }

    public ViewPager getViewPager() {
        return this.viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // This replaces any page-change listener the pager already had, so other code that wants
        // pager events must register through setOnPageChangeListener here. The pager must not be
        // null.
        this.viewPager.setOnPageChangeListener(this);
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return this.pageChangeListener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.pageChangeListener = onPageChangeListener;
    }
    
    private void setCurrentItem(int position) {
        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
            // The loop runs over the adapter's current count, so dotViews must hold at least that
            // many entries; after the count changes, refreshDots must run first.
            int n = this.viewPager.getAdapter().getCount();
            for (int i = 0; i < n; ++i) {
                ImageView imageView = (ImageView)this.dotViews.get(i);
                if (imageView == null) continue;
                if (i == position) {
                    imageView.setImageResource(R.drawable.progress_dot_selected);
                    continue;
                }
                imageView.setImageResource(R.drawable.progress_dot_unselected);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }
    
    @Override
    public void onPageSelected(int position) {
        // The dots are updated before the callback is forwarded, so a listener that looks at them
        // sees the new page highlighted.
        this.setCurrentItem(position);
        if (this.pageChangeListener != null) {
            this.pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Turns the pager to the page of the tapped dot (its tag).
     */
    private static class DotClickListener implements View.OnClickListener {
        private final SimpleViewPagerIndicator indicator;

        DotClickListener(SimpleViewPagerIndicator indicator) {
            this.indicator = indicator;
        }

        @Override
        public void onClick(View dot) {
            // When the page changes, the pager calls onPageSelected, which moves the highlight.
            indicator.viewPager.setCurrentItem(((Integer) dot.getTag()).intValue());
        }
    }
}
