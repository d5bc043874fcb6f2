/*
 * Checks that the welcome screen's tour button opens the tour, that each next click shows slides 2
 * to 8 in order, and that continue appears only after one more click past slide 8 and closes the
 * tour.
 */
package com.miritec.android.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.tour.TourActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void theWelcomeScreenOpensTheTourWhoseLastSlideOffersContinue() throws Exception {
        Host host = new Host();
        Activity intro = host.launch(new Intent(host.app, IntroActivity.class));
        intro.findViewById(R.id.btn_tour).performClick();
        Activity tour = host.follow(intro);
        assertEquals(TourActivity.class, tour.getClass());
        View next = tour.findViewById(R.id.right);
        View done = tour.findViewById(R.id.continue_btn);
        ImageSwitcher screen = tour.findViewById(R.id.tour_screen);

        // Slide 1 shows at the start, so seven clicks step through slides 2 to 8. The expected id
        // is read by reflection from the drawable field named tour_ plus the slide number.
        for (int slide = 2; slide < 9; slide++) {
            next.performClick();
            // The switcher shows the view that got the slide's image.
            assertEquals(R.drawable.class.getField("tour_" + slide).getInt(null),
                    shadowOf(((ImageView) screen.getCurrentView()).getDrawable()).getCreatedFromResId());
        }
        // Idling the main looper for a second lets any delayed visibility change run before the
        // button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, done.getVisibility());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, done.getVisibility());

        done.performClick();
        assertTrue(tour.isFinishing());
    }
}
