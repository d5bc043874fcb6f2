/*
 * Sends usage analytics to both Apsalar and Flurry. event passes its key/value list unchanged to
 * Apsalar and as a map to Flurry. startSession opens the Apsalar session, while startFlurry and
 * stopFlurry open and close the Flurry one.
 */
package com.miritec.android.utils;

import android.app.Activity;
import android.content.Context;

import com.apsalar.sdk.Apsalar;
import com.flurry.android.FlurryAgent;
import com.miritec.android.data.Constants;

import java.util.HashMap;
import java.util.Map;

public class Metrics {

    private static String LOG_TAG = "Metrics";

    public static void startSession(Activity activity) {
        Log.v(LOG_TAG, "start_session");
        Apsalar.startSession(activity, Constants.APSALAR_KEY, Constants.APSALAR_SECRET);
    }

    public static void event(String eventName, Object... keysAndValues) {
        event(eventName, false, keysAndValues);
    }
    
    /**
     * Names longer than 32 characters are only logged as errors and are still sent. keysAndValues
     * alternates key and value, so ("signup", "source", "menu") gives Flurry the map
     * {source=menu}. An odd count sends Flurry no parameters. A timed event stays open until
     * endEvent is called with the same name.
     */
    public static void event(String eventName, Boolean timed, Object... keysAndValues) {
        if (eventName.length() > 32) {
        	Log.e(LOG_TAG, "XXX Warning invalid event name: " + eventName);
        }
        Log.v(LOG_TAG, eventName);
        Apsalar.event(eventName, keysAndValues);
        
        Map<Object, Object> params = null;
        if (keysAndValues != null && (keysAndValues.length % 2) == 0) {
        	params = new HashMap<Object, Object>();
        	for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
        		params.put(keysAndValues[i], keysAndValues[i + 1]);
        	}
        }
        
        FlurryAgent.logEvent(eventName, params, timed);
    }
    
    public static void endEvent(String eventName) {
    	FlurryAgent.endTimedEvent(eventName);
    }

    /**
     * Options are set before the session starts. 120000 ms allows a session to continue across a
     * two-minute gap.
     */
    public static void startFlurry(Context ctx) {
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setVersionName(Utils.getVersionNumber(ctx));
        FlurryAgent.setContinueSessionMillis(120000L);
        FlurryAgent.onStartSession(ctx, Constants.FLURRY_API_KEY);
    }
    
    public static void stopFlurry(Context ctx) {
        FlurryAgent.onEndSession(ctx);
    }
    
    public static void setUser(String user) {
    	FlurryAgent.setUserId(user);
    }
    
}
