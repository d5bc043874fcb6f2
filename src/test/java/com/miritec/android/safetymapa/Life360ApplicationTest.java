package com.miritec.android.safetymapa;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Life360ApplicationTest {

    @Test
    public void startsFromTheManifestWithAcraAndItsCustomData() {
        Life360Application app = (Life360Application) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        app.onCreate();
        assertEquals("a1b2c3", ACRA.getErrorReporter().getCustomData("device_udid"));
    }
}
