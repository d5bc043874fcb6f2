/* Stand-in for Flurry's analytics agent (not served by any registry): only the members
 * utils.Metrics calls. It sends nothing; events go to the log. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventName, Map<Object, Object> params, boolean timed) {
        android.util.Log.d(TAG, "event " + eventName + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventName) {
        android.util.Log.d(TAG, "end " + eventName);
    }

    /**
     * Ignored here, unlike the real FlurryAgent, which then reports uncaught exceptions.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void onStartSession(Context context, String apiKey) {
        android.util.Log.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        android.util.Log.d(TAG, "session end");
    }

    public static void setUserId(String userId) {
    }
}
