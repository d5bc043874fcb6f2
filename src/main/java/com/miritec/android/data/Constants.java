package com.miritec.android.data;

/**
 * These are compile-time constants, so a change needs a rebuild of every class that uses them.
 */
public class Constants {
    /** Market page of an app; takes the package name. */
    public static final String APP_MARKET_LINK = "market://details?id=%s";

    /** Analytics accounts; this build reports to none. */
    public static final String APSALAR_KEY = "";
    public static final String APSALAR_SECRET = "";
    public static final String FLURRY_API_KEY = "";
}
