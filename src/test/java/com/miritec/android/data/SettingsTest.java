package com.miritec.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsSurviveSaveAndLoadUntilLogout() {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = Settings.loadSettings(context);
        assertEquals(900000, settings.frequency);
        assertTrue(settings.backgroundEnable && settings.showCheckinAlert && settings.showPanicAlert);

        settings.activeUserId = "u1";
        settings.accessToken = "token";
        settings.frequency = 3600000;
        settings.showPanicAlert = false;
        settings.ratedTriggerCount = 3;
        settings.saveSettings(context);
        Settings loaded = Settings.loadSettings(context);
        assertEquals("u1", loaded.activeUserId);
        assertEquals("token", loaded.accessToken);
        assertEquals(3600000, loaded.frequency);
        assertFalse(loaded.showPanicAlert);
        assertEquals(3, loaded.ratedTriggerCount);

        Settings.deleteSettings(context);
        loaded = Settings.loadSettings(context);
        assertNull(loaded.accessToken);
        assertTrue(loaded.showPanicAlert);
    }
}
