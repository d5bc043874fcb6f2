package com.miritec.android.communication.http.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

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
        AppServer.call("/api/mobile/v2/signup",
                Map.of("login", "ann@example.com", "password", "secret", "confirm_password", "secret"));
    }

    @Test
    public void answersForAKnownAndAnUnknownEmail() {
        ForgotPassword known = new ForgotPassword(RuntimeEnvironment.getApplication());
        assertTrue(known.send("ann@example.com"));
        assertEquals("Instructions to reset your password were sent to ann@example.com", known.statusMessage);

        ForgotPassword unknown = new ForgotPassword(RuntimeEnvironment.getApplication());
        assertFalse(unknown.send("nobody@example.com"));
        assertEquals("No account uses nobody@example.com", unknown.statusMessage);
    }
}
