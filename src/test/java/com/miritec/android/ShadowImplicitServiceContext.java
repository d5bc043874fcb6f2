package com.miritec.android;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android lets an app that targets SDK 20 or lower bind and start a service by its action alone,
 * as this app does; Robolectric's ContextImpl refuses every such intent. A started intent goes on
 * to the service through Host, where Robolectric only records it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // Kept for targets of 21 (LOLLIPOP) and above, where Android refuses implicit service
        // intents as well.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        // Robolectric records the intent first; Host then queues it for the service's
        // onStartCommand.
        ComponentName name = super.startService(service);
        Host.start(service);
        return name;
    }
}
