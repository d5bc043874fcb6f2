package com.miritec.android;

import android.app.Application;

/**
 * Base of the flavour applications (safetymapa.Life360Application).
 */
public class BaseApplication extends Application {
}
