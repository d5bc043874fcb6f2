/*
 * Checks the action list that a home-screen widget row opens for one family member. The first test
 * opens the list four times with a member id and name, picks each position in turn, and collects
 * which activity was started and under which extra key the member id travelled. The second test
 * opens the list with no member and expects a toast. The third test confirms that the check-in
 * request goes out as a service intent bound to this app's own package. Members are added through
 * host.binder and synced before the actions screen is launched.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionActivityTest {

    @Test
    public void theWidgetsMemberActionsUpdateRequestCheckinHistoryAndMap() throws Exception {
        Host host = new Host();
        host.signUp("ann.widgetaction@example.com");
        // sendAddMember returns the new member's user id, which is then passed as the widget row's
        // USER_ID extra.
        String bob = host.binder.sendAddMember("Bob Lee", "bob.widgetaction@example.com", "");
        host.binder.syncAndWait();
        // A widget row opens the actions with these extras (LifeWidget).
        Intent row = new Intent(host.app, WidgetActionActivity.class).putExtra("com.miritec.ui.USER_ID", bob)
                .putExtra("com.miritec.ui.FIRST_NAME", "Bob");

        // Each pass launches a fresh actions screen, because a click finishes the screen.
        List<String> opened = new ArrayList<String>();
        for (int action = 0; action < 4; action++) {
            Activity actions = host.launch(row);
            ((ListView) actions.findViewById(R.id.list_actions)).performItemClick(null, action, action);
            host.run();
            assertTrue(actions.isFinishing());
            Intent next = shadowOf(actions).getNextStartedActivity();
            // Positions that start no activity add nothing: position 1 sends the check-in request
            // as a service, so four clicks yield three entries.
            if (next != null) {
                // Both extras are appended so the test shows which key carried the id; the one not
                // set prints as "null", e.g. "MainActivity null" followed by Bob's id when only
                // the push key is set.
                opened.add(next.getComponent().getShortClassName() + " " + next.getStringExtra("com.miritec.ui.USER_ID") + next.getStringExtra("com.miritec.push.USER_ID"));
            }
        }
        // Position 0 opens TryOnDemandLocation and position 1 opens HistoryActivity, both under
        // the ui key; position 3 opens MainActivity with the id under the push key.
        assertEquals(List.of("com.miritec.android.ui.instantupdate.TryOnDemandLocation " + bob + "null",
                "com.miritec.android.ui.history.HistoryActivity " + bob + "null", "com.miritec.android.ui.MainActivity null" + bob), opened);
    }

    @Test
    public void withoutAMemberTheActionsSayThereIsNoInfo() throws Exception {
        Host host = new Host();
        host.signUp("ann.widgetnoone@example.com");
        host.binder.syncAndWait();
        Activity actions = host.launch(new Intent(host.app, WidgetActionActivity.class));
        ((ListView) actions.findViewById(R.id.list_actions)).performItemClick(null, 2, 2);
        assertEquals("No info for the member", ShadowToast.getTextOfLatestToast());
        assertTrue(actions.isFinishing());
    }

    @Test
    public void theCheckinRequestGoesToThisAppsServiceOnly() throws Exception {
        Host host = new Host();
        host.signUp("ann.widgetrequest@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "bob.widgetrequest@example.com", "");
        host.binder.syncAndWait();
        Activity actions = host.launch(new Intent(host.app, WidgetActionActivity.class).putExtra("com.miritec.ui.USER_ID", bob));
        ((ListView) actions.findViewById(R.id.list_actions)).performItemClick(null, 1, 1);
        Intent request = null;
        // Scans every service start the app recorded and keeps the last whose action ends in
        // REQUEST_CHECKIN; String.valueOf turns a null action into "null", so endsWith never fails
        // on it.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            if (String.valueOf(started.getAction()).endsWith(".service.REQUEST_CHECKIN")) request = started;
        }
        assertEquals(bob, request.getStringExtra("com.miritec.service.USER_ID"));
        // The request must name this app's package explicitly, so no other app can receive it.
        assertEquals(host.app.getPackageName(), request.getPackage());
    }
}
