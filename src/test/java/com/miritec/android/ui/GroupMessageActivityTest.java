/*
 * Signs up through a Host and drives two screens. In GroupMessageActivity, tapping a family photo
 * narrows the recipients, and sending posts the message to the server. MessageViewActivity shows a
 * received ChatMessage in an AlertDialog. highlighted reads background colors to tell which photos
 * are selected. Each test waits for background work with host.runUntil or host.frames before
 * checking the screen.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miritec.android.Host;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.safetymap.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/** Composing a message to some of the family, and reading one that came in. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageActivityTest {
    /**
     * Created in the constructor, so each test method, run on its own instance, gets a new Host.
     */
    private final Host host;

    public GroupMessageActivityTest() throws Exception {
        host = new Host();
    }

    @Test
    public void aMessageGoesToThePickedMembersOnly() throws Exception {
        String ann = host.signUp("ann.group@example.com");
        String bob = host.binder.sendAddMember("Bob Lee", "bob.group@example.com", "");
        host.binder.sendAddMember("Cy Lee", "cy.group@example.com", "");
        // Syncing makes the composer see Bob and Cy as well as Ann.
        host.binder.syncAndWait();

        Activity composer = host.launch(new Intent(host.app, GroupMessageActivity.class));
        TextView to = composer.findViewById(R.id.to_list);
        assertEquals("All", to.getText().toString());
        LinearLayout photos = composer.findViewById(R.id.family_members_photos);
        // One photo per member. The row itself starts highlighted while the To line reads All.
        assertEquals(3, photos.getChildCount());
        assertTrue(highlighted(photos));
        // Child 1 is Bob, and tapping him narrows the To line to his first name.
        photos.getChildAt(1).performClick();
        assertEquals("Bob", to.getText().toString());
        // Narrowed to Bob, only his photo stays highlighted.
        assertEquals(List.of(false, false, true, false),
                List.of(highlighted(photos), highlighted(photos.getChildAt(0)), highlighted(photos.getChildAt(1)), highlighted(photos.getChildAt(2))));
        // Send stays disabled until some text is typed.
        assertFalse(composer.findViewById(R.id.btn_send).isEnabled());

        ((EditText) composer.findViewById(R.id.msg_composer_text)).setText("Dinner at seven");
        composer.findViewById(R.id.btn_send).performClick();
        // Gives the send time to finish; afterwards the server must hold one message from Ann
        // addressed to Bob alone.
        host.frames(composer, 500);
        assertTrue(composer.isFinishing());
        assertEquals("[{from=" + ann + ", message=Dinner at seven, to=[" + bob + "]}]", AppServer.messages(ann).toString());
    }

    /**
     * A view counts as highlighted only when its background is a ColorDrawable of a color other
     * than transparent.
     */
    private static boolean highlighted(View view) {
        return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() != Color.TRANSPARENT;
    }

    @Test
    public void aReceivedMessageShowsItsSenderTextPlaceAndTime() throws Exception {
        String ann = host.signUp("ann.message@example.com");
        Location where = new Location(LocationManager.GPS_PROVIDER);
        where.setLatitude(37.5);
        where.setLongitude(-122.25);
        where.setAccuracy(10);
        // The 10 m accuracy is about 32.8 feet, and the screen must show "32 feet", so the figure
        // is cut down rather than rounded.
        ChatMessage message = new ChatMessage(where);
        message.senderUserId = ann;
        message.message = "On my way";
        message.timestamp = System.currentTimeMillis();

        // The message reaches the screen as an extra named com.miritec.ui.MESSAGE, and the screen
        // shows it in an AlertDialog.
        Activity screen = host.launch(new Intent(host.app, MessageViewActivity.class).putExtra("com.miritec.ui.MESSAGE", message));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The map and the address are looked up one after the other in the background.
        host.runUntil(() -> ((ViewAnimator) dialog.findViewById(R.id.viewanim)).getDisplayedChild() == 1
                && !"Loading...".equals(((TextView) dialog.findViewById(R.id.txt_address)).getText().toString()));
        List<String> texts = Host.visibleTexts(dialog.getWindow().getDecorView());
        // Coordinates show with six decimals joined by a slash. No address is found for this point
        // here, so "Address not found" is shown.
        assertTrue(texts.containsAll(List.of("Ann Lee", "On my way", "Address not found", "32 feet", "37.500000/-122.250000")));
        // The fourth visible text is the time, labelled Today because the timestamp is now.
        assertTrue(texts.get(3).startsWith("Today "));
        // The neutral button must close the dialog and finish the activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.run();
        assertTrue(screen.isFinishing());
    }
}
