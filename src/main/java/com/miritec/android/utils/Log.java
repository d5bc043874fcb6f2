/*
 * Wraps android.util.Log so that every message goes out under one shared tag, with the caller's
 * tag prefixed as "tag: msg". Every method does nothing and returns 0 while the static flag
 * useLogs is false, which is its initial value. writeLogToFile appends timestamped lines to a text
 * file at the root of external storage. The three-argument v can send a message there as well as
 * to logcat.
 */
package com.miritec.android.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Log {
    /**
     * Gates every method here, including file writes.
     */
    private static boolean useLogs = false;
    private static String LOG_TAG = "L360";

    private static String getMessage(String tag, String msg) {
         return tag+": "+msg;
    }
    
    public static int v(String tag, String msg) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.v(LOG_TAG, getMessage(tag, msg));
        }        
        return res;
    }

    /**
     * The file copy is written before the logcat call, and both still depend on useLogs.
     */
    public static int v(String tag, String msg, boolean asFile) {
        if (asFile == true)
            writeLogToFile(msg);
        return v(tag, msg);
    }
    
    public static int v(String tag, String msg, Throwable tr) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.v(LOG_TAG, getMessage(tag, msg), tr);
        }
        return res;
    }
    
    public static int d(String tag, String msg) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.d(LOG_TAG, getMessage(tag, msg));
        }        
        return res;
    }
    
    public static int d(String tag, String msg, Throwable tr) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.d(LOG_TAG, getMessage(tag, msg), tr);
        }
        return res;
    }

    public static int i(String tag, String msg) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.i(LOG_TAG, getMessage(tag, msg));
        }
        return res;
    }
    
    public static int i(String tag, String msg, Throwable tr) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.i(LOG_TAG, getMessage(tag, msg), tr);
        }
        return res;
    }
    
    public static int e(String tag, String msg) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.e(LOG_TAG, getMessage(tag, msg));
        }
        return res;
    }
    
    public static int e(String tag, String msg, Throwable tr) {
        int res = 0;
        if (useLogs) {
            res = android.util.Log.e(LOG_TAG, getMessage(tag, msg), tr);
        }
        return res;
    }
    
    /**
     * Appends one line per call, prefixed with Utils.nowAsString(), and ends it with a carriage
     * return (character 13) rather than a newline. Nothing is written when data is null or the
     * storage root is not writable, and any exception is swallowed.
     */
    public static void writeLogToFile(String data) {
    	if (!useLogs)
    		return;
    	
        try {
            if (data != null) {
                File root = Environment.getExternalStorageDirectory();
                if (root.canWrite()) {
                    File file = new File(root, "life360log.txt");
                    if (!file.exists())
                        file.createNewFile();
                    
                    FileWriter fw = new FileWriter(file, true);
                    BufferedWriter bw = new BufferedWriter(fw, 1024);
                    String logStr = String.format("%s: %s", Utils.nowAsString(), data);
                    bw.write(logStr, 0, logStr.length());
                    bw.write(13);
                    bw.close();
                    fw.close();
                }
            }
        } catch (Exception ex) {
            // logging to file is best effort
        }
    }
}
