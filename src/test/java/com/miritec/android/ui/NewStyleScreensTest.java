package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewStyleScreensTest {

    @Test
    public void theTermsOfServiceOpenTheirPage() throws Exception {
        Host host = new Host();
        Activity terms = host.launch(new Intent(host.app, TermsOfServiceActivity.class));
        assertEquals("http://tos.example/app-tos/", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        TextView title = terms.findViewById(R.id.txt_backtitle);
        assertEquals("Terms of Service", title.getText().toString());
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void thePagerIndicatorShowsAndTurnsToTheTappedPage() throws Exception {
        Host host = new Host();
        Activity activity = host.launch(new Intent(host.app, TermsOfServiceActivity.class));
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                View page = new View(activity);
                ((ViewGroup) container).addView(page);
                return page;
            }
        });
        SimpleViewPagerIndicator indicator = new SimpleViewPagerIndicator(activity);
        indicator.setViewPager(pager);
        indicator.refreshDots();
        LinearLayout dots = indicator.findViewById(R.id.pager_indicator_container);
        assertEquals(3, dots.getChildCount());

        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.progress_dot_selected, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.progress_dot_unselected, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }
}
