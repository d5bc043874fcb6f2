/*
 * Checks, under Robolectric, that a forgot-password request for an email with no account returns
 * false and leaves the server's explanation in statusMessage. AppServer is started once, before
 * any test runs, so the request has a server to answer it.
 */
package com.miritec.android.communication.http.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServer.start();
    }

    @Test
    public void answersForAnUnknownEmail() {
        ForgotPassword unknown = new ForgotPassword(RuntimeEnvironment.getApplication());
        assertFalse(unknown.send("nobody@example.com"));
        assertEquals("No account uses nobody@example.com", unknown.statusMessage);
    }
}
