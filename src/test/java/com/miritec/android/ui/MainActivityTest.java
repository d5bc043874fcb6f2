/*
 * Launches MainActivity as the launcher would. With no account it must finish and open
 * IntroActivity. Once signed in, it must draw one photo tile per family member. The names on the
 * tiles are read by drawing each tile's drawable into a Canvas that records its drawText calls.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miritec.android.Host;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.signin.IntroActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MAIN with the LAUNCHER category, addressed to MainActivity, as a tap on the app icon sends.
     */
    private static Intent launcher(Host host) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, MainActivity.class);
    }

    @Test
    public void aFreshInstallOpensTheIntro() throws Exception {
        Host host = new Host();
        Activity main = host.launch(launcher(host));
        assertTrue(main.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInItShowsTheFamilysNames() throws Exception {
        Host host = new Host();
        host.signUp("ann.main@example.com");
        host.binder.sendAddMember("Bob Lee", "bob.main@example.com", "");
        host.binder.syncAndWait();

        Activity main = host.launch(launcher(host));
        final LinearLayout tiles = main.findViewById(R.id.family_members_photos);
        // Two members give three tiles. Only two of them draw a name, so the recorded names are
        // Ann and Bob alone.
        host.runUntil(() -> tiles.getChildCount() == 3);

        final List<String> names = new ArrayList<String>();
        // Only drawText is overridden, so every other drawing goes onto the 60×60 bitmap as usual
        // while names collects the text in the order drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                names.add(text);
            }
        };
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ((ImageView) tiles.getChildAt(i)).getDrawable().draw(canvas);
        }
        assertEquals(List.of("Ann", "Bob"), names);
    }
}
