package com.miritec.android;

import android.app.Application;

import com.miritec.android.utils.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Extends {@link Application} to allow reporting of any uncaught exception
 * via ACRA.
 */
@ReportsCrashes(formKey = "", formUri = "https://reports.example/api/mobile/logAndroidNotice")
public class Life360Application extends Application {

    @Override
    public void onCreate() {
        Log.v("Life360Application", "onCreate");
        // ACRA is initialised first so that crashes during the rest of startup are reported.
        ACRA.init(this);
        super.onCreate();
    }
}
