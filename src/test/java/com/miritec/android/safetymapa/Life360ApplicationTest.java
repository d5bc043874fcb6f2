/*
 * Checks the application's crash reporting. One test checks that onCreate sets up ACRA with the
 * device's Android id and a masked phone number as custom data. The other checks that a handled
 * exception reaches AppServer as a report whose STACK_TRACE begins with that exception.
 */
package com.miritec.android.safetymapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miritec.android.Host;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class Life360ApplicationTest {

    @Test
    public void startsFromTheManifestWithAcraAndItsCustomData() {
        // The application is the one Robolectric built from the manifest. The id and number are
        // set before onCreate is called again, so it reads them.
        Life360Application app = (Life360Application) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15555550100");
        app.onCreate();
        assertEquals("a1b2c3", ACRA.getErrorReporter().getCustomData("device_udid"));
        // The phone number leaves the phone masked, all but its last four digits.
        assertEquals("+*******0100", ACRA.getErrorReporter().getCustomData("device_token"));
    }

    @Test
    public void aCrashReportReachesTheCrashLogServerWithItsStackTrace() throws Exception {
        Host host = new Host();
        ACRA.getErrorReporter().handleException(new RuntimeException("Lost the map"));
        // A background thread left by an earlier test may report a crash of its own first.
        BooleanSupplier reported = () -> AppServer.crashReports().stream().anyMatch(report ->
                String.valueOf(((Map<?, ?>) report).get("STACK_TRACE")).startsWith("java.lang.RuntimeException: Lost the map"));
        // runUntil keeps the host's work running until the lambda finds a matching report among
        // all those received.
        host.runUntil(reported);
        // The message lists every report received, which shows what did arrive if the wait ended
        // without a match.
        assertTrue(AppServer.crashReports().toString(), reported.getAsBoolean());
    }
}
