package com.miritec.android;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * The program's start (README: mvn test -Dtest=Start): the server stand-in, then the app in
 * Robolectric, from its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + ": " + app.getString(app.getApplicationInfo().labelRes));
    }
}
