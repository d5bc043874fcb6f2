/*
 * Walks an account without a subscription from the advisor screen to the advisor order. It goes
 * through the activation screen to the buy screen and submits the order. It then checks the
 * refusal toast, that the buy screen stays open, and the result code that screen set.
 */
package com.miritec.android.ui.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ToggleButton;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvisorTest {

    @Test
    public void anUnsubscribedMembersAdvisorOrderEndsUnbought() throws Exception {
        Host host = new Host();
        host.binder.sendCreate("ann.advisor@example.com", "secret", Map.of("name", "Ann Lee"));
        host.binder.syncAndWait();

        Activity advisor = host.launch(new Intent(host.app, AdvisorActivity.class));
        // For an account that has not subscribed, the advisor toggle starts unchecked.
        assertFalse(((ToggleButton) advisor.findViewById(R.id.toggleButton)).isChecked());
        advisor.findViewById(R.id.connectToAdvisorButton).performClick();
        Activity activation = host.follow(advisor);
        activation.findViewById(R.id.signupFromAppButton).performClick();
        Activity buy = host.follow(activation);
        buy.findViewById(R.id.submit_order_btn).performClick();

        assertEquals("The order was not placed: the advisor cannot be bought here.", ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        // The buy screen has already set result code 106 while staying open, so a caller would
        // receive that code once the screen is closed.
        assertEquals(106, shadowOf(buy).getResultCode());
    }
}
