/* Stand-in for the Apsalar analytics SDK (not served by any registry): only the members
 * utils.Metrics calls. It sends nothing; events go to the log. */
package com.apsalar.sdk;

import android.app.Activity;

import java.util.Arrays;

public final class Apsalar {
    private static final String TAG = "Apsalar";

    public static void startSession(Activity activity, String apiKey, String secret) {
        android.util.Log.d(TAG, "session start");
    }

    public static void event(String eventName, Object... args) {
        android.util.Log.d(TAG, "event " + eventName + " " + Arrays.toString(args));
    }
}
