/*
 * Application entry point that starts ACRA crash reporting with a fixed list of report fields. It
 * then adds two custom values to the error reporter before the base application's onCreate runs.
 */
package com.miritec.android.safetymapa;

import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miritec.android.BaseApplication;
import com.miritec.android.utils.Log;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	formKey="",  
	formUri = "https://api.crashlogs.example/api/mobile/logAndroidNotice",
	customReportContent = { 
		    ReportField.STACK_TRACE,
		    ReportField.APP_VERSION_NAME,
		    ReportField.APP_VERSION_CODE,
		    ReportField.ANDROID_VERSION,
		    ReportField.BUILD,
		    ReportField.PHONE_MODEL,
		    ReportField.PRODUCT,
		    ReportField.BRAND,
		    ReportField.DEVICE_ID,
		    ReportField.INSTALLATION_ID,
		    ReportField.SHARED_PREFERENCES,
		    ReportField.IS_SILENT,
		    ReportField.PACKAGE_NAME,
		    ReportField.USER_APP_START_DATE,
		    ReportField.USER_CRASH_DATE,
		    ReportField.AVAILABLE_MEM_SIZE,
		    ReportField.TOTAL_MEM_SIZE,
		    ReportField.CUSTOM_DATA,
		    ReportField.FILE_PATH
	}
)
public class Life360Application extends BaseApplication {	
	
	@Override
	public void onCreate() {		
		Log.i("Life360Application", "onCreate");
		// ACRA is initialised first because the custom-data calls below go through its error
		// reporter.
		ACRA.init(this);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String line1Number = tm.getLine1Number();
		ACRA.getErrorReporter().putCustomData("device_udid", Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID)); 
		// The regex replaces each digit that has at least four more digits after it, so only the
		// last four stay readable: 5551234567 becomes ******4567. A null number is stored as null.
		ACRA.getErrorReporter().putCustomData("device_token", line1Number == null ? null : line1Number.replaceAll("\\d(?=(\\D*\\d){4})", "*"));
		super.onCreate();		
	}
}
