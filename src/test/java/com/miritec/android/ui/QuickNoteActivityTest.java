/*
 * Drives the quick-note screen against the in-process AppServer. One test edits the second note in
 * its editor and sends it. One makes the server refuse a send. One leaves and re-enters the screen
 * while a send is still running. Each test signs up a fresh account with Host, launches or builds
 * QuickNoteActivity, and clicks through its buttons. Results are then read back from
 * QuickNotePrefs, the latest toast, or the messages the server recorded for the sender.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.miritec.android.Host;
import com.miritec.android.data.Settings;
import com.miritec.android.prefs.QuickNotePrefs;
import com.miritec.android.safetymap.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class QuickNoteActivityTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own Host and its
     * own app state.
     */
    private final Host host;

    public QuickNoteActivityTest() throws Exception {
        host = new Host();
    }

    @Test
    public void aQuickNoteIsEditedKeptAndSentToTheFamily() throws Exception {
        String uid = host.signUp("ann.quicknote@example.com");
        Activity notes = host.launch(new Intent(host.app, QuickNoteActivity.class));
        notes.findViewById(R.id.btn_edit).performClick();
        Activity editor = host.follow(notes);
        ((EditText) editor.findViewById(R.id.edit_quicknote2)).setText("Home by six");
        editor.findViewById(R.id.btn_done).performClick();
        assertTrue(editor.isFinishing());
        // Robolectric does not route the editor's setResult back to its caller by itself, so the
        // result is handed to the notes screen here; only after that is the edited text expected
        // in the prefs and on the button.
        shadowOf(notes).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
        assertEquals("Home by six", QuickNotePrefs.getString(host.app, "quicknote2", null));

        Button note = notes.findViewById(R.id.btn_quicknote2);
        assertEquals("Home by six", note.getText().toString());
        note.performClick();
        host.runUntil(notes::isFinishing);
        // The server keeps one message from the sender with the note as text and a null recipient,
        // the shape a message to the whole family is expected to have.
        assertEquals("[{from=" + uid + ", message=Home by six, to=null}]", AppServer.messages(uid).toString());
    }

    @Test
    public void aNoteTheServerRefusesIsReported() throws Exception {
        String uid = host.signUp("ben.quicknote@example.com");
        // Removes the just-signed-up member from the family on the server, so the next note sent
        // with this token is refused and the screen must show the generic server-failure text.
        AppServer.call("/api/mobile/v2/deleteFamilyMember", Map.of("oauth_token", Settings.loadSettings(host.app).accessToken, "userId", uid));
        Activity notes = host.launch(new Intent(host.app, QuickNoteActivity.class));
        notes.findViewById(R.id.btn_quicknote1).performClick();
        host.runUntil(notes::isFinishing);
        assertEquals(host.app.getString(R.string.server_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNoteStillSendingWhenTheScreenIsLeftClosesItOnReturn() throws Exception {
        String uid = host.signUp("cal.quicknote@example.com");
        // Building the controller directly, instead of using host.launch, keeps a handle on the
        // activity's lifecycle; setup() runs create, start and resume.
        ActivityController<QuickNoteActivity> notes = Robolectric.buildActivity(QuickNoteActivity.class).setup();
        // Lets the work started during setup finish before the button is pressed, so only the send
        // is still pending when the screen is left.
        host.run();
        notes.get().findViewById(R.id.btn_quicknote1).performClick();
        // The pause/stop and then restart/start/resume cycle happens while the send is still in
        // flight; the screen is expected to close once the send ends after it comes back.
        notes.pause().stop();
        notes.restart().start().resume();
        host.runUntil(notes.get()::isFinishing);
        assertTrue(notes.get().isFinishing());
        // The first quick-note button sends the default text "Running late", since nothing was
        // edited in this test.
        assertEquals("[{from=" + uid + ", message=Running late, to=null}]", AppServer.messages(uid).toString());
    }
}
