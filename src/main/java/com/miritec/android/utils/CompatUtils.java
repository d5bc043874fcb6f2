package com.miritec.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Helper for API-level dependent methods
 */
public class CompatUtils {

    /**
     * Build.VERSION.SDK is a string, so it is parsed once when the class loads.
     */
    public static final int VER = Integer.parseInt(Build.VERSION.SDK); // We have to chose current phone API level to be able to work with other devices

    private static CompatUtilsAdapter adapter = null;
    
    /**
     * Picks the adapter on first use; API level 4 and above gets CompatUtilsAPI4.
     */
    private static void checkInstance() {
    	// The null check sits outside the lock and is not repeated inside, so two threads may each
    	// create an adapter; the last one assigned wins.
    	if (adapter == null) {
    		synchronized (CompatUtils.class) {
				if (VER >= 4) {
					adapter = new CompatUtilsAPI4();
				} else {
					adapter = new CompatUtilsAPI3();
				}
    		}
    	}
    }
    
    /**
     * Let's minimalize try/catch and instanceof detection to one place, so we don't have
     * to it too much in other classes
     */
    public static void setDensityDefault(android.graphics.Canvas canvas) {
		checkInstance();
		adapter.setDensityDefault(canvas);
    }
    
    public static class SMSMessage {
    	private String sender;
    	private String body;
    	
    	public SMSMessage(String sender, String body) {
    		this.sender = sender;
    		this.body = body;
    	}
    	
    	public String getSender() {
    		return sender;
    	}
    	
    	public String getBody() {
    		return body;
    	}
    }

    /**
     * Helper for .getMessages()
     */
    public static SMSMessage getSMSMessage(Object pdus[]) {
    	// Builds a single SMSMessage from the PDU array through the API-level adapter.
    	checkInstance();
    	return adapter.getSMSMessages(pdus);
    }
    
   
	/**
	 * Helper for android.app.backup.BackupManager.dataChanged(package), looked up by reflection
	 */
	public static void backupDataChanged(Context context) {
		try {
            // Reflection lets this class load on devices that lack BackupManager; every failure is
            // swallowed, so the call is a no-op there.
            Class<?> backupManager = Class.forName("android.app.backup.BackupManager");
			Method dataChanged = backupManager.getDeclaredMethod("dataChanged", String.class);
    		// Null receiver because dataChanged(String) is invoked as a static method.
    		dataChanged.invoke(null, context.getPackageName());
		} catch (Exception e) {
		}
	}
}
