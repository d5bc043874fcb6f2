package com.miritec.android;

import android.app.Activity;
import android.content.Intent;

import com.miritec.android.ui.MainActivity;

import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README: mvn test -Dtest=Start): the server stand-in, then the app in
 * Robolectric from its launcher, as far as it goes; the screen reached and its texts are saved
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, MainActivity.class);
        Activity screen = host.launch(launcher);
        // Each screen's last started screen is opened in turn, stopping at the first that starts
        // nothing.
        for (Activity next; (next = host.follow(screen)) != null; ) {
            screen = next;
        }
        // Written into target/, which a Maven build has made.
        Host.screenshot(screen, "target/screen.png");
        try (FileWriter texts = new FileWriter("target/screen.txt")) {
            // First line the screen's class, then each visible text on a line of its own.
            texts.write(screen.getClass().getName() + "\n" + String.join("\n", Host.visibleTexts(screen.getWindow().getDecorView())) + "\n");
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + "; see target/screen.png and target/screen.txt");
    }
}
