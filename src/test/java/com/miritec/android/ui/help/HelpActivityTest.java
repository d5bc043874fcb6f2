/*
 * Checks that the help screen opens the FAQ, whose collapsible menu reveals an answer when its
 * title is clicked, and that it starts the tour.
 */
package com.miritec.android.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.tour.TourActivity;
import com.miritec.android.ui.view.FlipMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpOpensTheFaqAndTheTour() throws Exception {
        Host host = new Host();
        Activity help = host.launch(new Intent(host.app, HelpActivity.class));

        help.findViewById(R.id.faq_btn).performClick();
        FaqActivity faq = (FaqActivity) host.follow(help);
        FlipMenu menu = faq.findViewById(R.id.faq_menu1);
        // The first FAQ menu is expected to hold 8 entries.
        assertEquals(8, menu.getChildCount());
        View answer = menu.getMenuItem(2).findViewById(R.id.flip_menu_data);
        // isShown also checks the ancestors, so the answer counts as hidden while its entry is
        // collapsed.
        assertFalse(answer.isShown());
        menu.getMenuItem(2).findViewById(R.id.flip_menu_title).performClick();
        assertTrue(answer.isShown());
        // The revealed text must match the third FAQ answer's string resource.
        assertTrue(Host.visibleTexts(menu).contains(faq.getString(R.string.faq03_data)));

        help.findViewById(R.id.tour_btn).performClick();
        // The tour is only checked as the started activity, not opened.
        assertEquals(TourActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
