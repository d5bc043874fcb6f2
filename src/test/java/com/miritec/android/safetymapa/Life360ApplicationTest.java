package com.miritec.android.safetymapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miritec.android.Host;

import java.util.Map;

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
        host.runUntil(() -> !AppServer.crashReports().isEmpty());
        String trace = (String) ((Map<?, ?>) AppServer.crashReports().get(0)).get("STACK_TRACE");
        assertTrue(trace, trace.startsWith("java.lang.RuntimeException: Lost the map"));
    }
}
