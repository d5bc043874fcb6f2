/*
 * Static helpers for an Android map app: density and map-pixel conversions, date strings, a
 * rounded-corner bitmap, battery and version queries, reflective lookup of a Google account name,
 * and string checks and hashing. The methods are independent except for the date helpers.
 * nowAsString and nowAsSDFString share one static Calendar, which each call resets to the current
 * time before formatting. A negative timestamp, such as the -1 that getSDFFromJSDate returns on a
 * parse failure, makes formatDateToAgoString return notknown().
 */
package com.miritec.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;

import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.miritec.android.safetymap.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared utility methods.
 */
abstract public class Utils {

    private final static String LOG_TAG = "Utils";
    public static final double FEET_PER_MILE = 5280;

    // WGS84 (World Geodetic System) datum:
    public static final double POLAR_RADIUS = 6356.7523;
    public static final double EQUATORIAL_RADIUS = 6378.1370;
    public static final double EQUATORIAL_CIRCUMFERENCE = 40075.160;

    private static final String DATE_FORMAT = "hh:mm a 'on' MMMMM dd, yyyy";
    private static final String DATE_FORMAT_JSON = "yyyy-MM-dd HH:mm:ss z";
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd hh:mm:ss a";
    /**
     * The formatters are built once, when the class loads, with the default locale and time zone.
     */
    private static final SimpleDateFormat sdfNow = new SimpleDateFormat(DATE_FORMAT_NOW);
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    private static final SimpleDateFormat sdfjson = new SimpleDateFormat(DATE_FORMAT_JSON);
    private static Calendar cal = Calendar.getInstance(TimeZone.getDefault());

    public static int convertDipsToPixels(Context context, int dp) 
    {
        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dp * scale + 0.5f);
    }

    public static boolean isNum(String val)
    {
        boolean ret = true;
        try {
            // Any text Double.parseDouble accepts counts as a number, including surrounding
            // whitespace, "NaN", "Infinity" and "1e3". A null value returns false.
            if (val != null) Double.parseDouble(val);
            else ret = false;
        } catch (NumberFormatException e)
        {
            ret = false;
        }

        return ret;
    }

    public static boolean isVodaphone(Context context)
    {
        String src = context.getResources().getString(R.string.invite_src);
        if (src == null) return false;
        return (src.equalsIgnoreCase("vodafone"));
    }

    public static String notknown() {
        return "Unknown";
    }

    public static String nowAsString() {
        cal.setTimeInMillis(System.currentTimeMillis());
        return sdfNow.format(cal.getTime());
    }

    public static String nowAsSDFString() {
        cal.setTimeInMillis(System.currentTimeMillis());
        return sdf.format(cal.getTime());
    }

    public static long getSDFFromJSDate(String date, String tz) {
        long l = -1;
        try {
            // The date and zone are joined with a space to fit DATE_FORMAT_JSON, so date must be
            // "yyyy-MM-dd HH:mm:ss" and tz must be zone text the z pattern accepts. Any
            // ParseException leaves the result at -1.
            Date d = sdfjson.parse(date + " " + tz);
            l = d.getTime();
        }
        catch(ParseException pe) {}

        return l;
    }

    public static String formatDateToAgoString(long timestamp) {
        String result = null;
        if (timestamp < 0) result = notknown();
        else {
            DateFormatter lastSeenFormatter = new DateFormatter(timestamp);
            result = lastSeenFormatter.formatAsLastedWithAgo();
        }
        return result;
   }

    /**
     * Paints an opaque rounded rectangle with a 13-pixel radius onto a transparent ARGB_8888 copy.
     * It then draws the input with SRC_IN, so input pixels survive only inside the rectangle and
     * the corners stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, boolean recycleOriginal) {
        Bitmap output = input;

        if(input == null)
            return null;
		
        try {
            output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();

            final int color = 0xff424242;
            final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 13;

            paint.setAntiAlias(true);
            // Clearing to alpha 0 matters because SRC_IN keeps source pixels only where the
            // destination already has alpha.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(input, rect, rect, paint);

            // Recycling is the last step in the try block and runs only once drawing has
            // succeeded. After it the caller must not use input again.
            if(recycleOriginal)
                input.recycle();
        } catch (Exception e) {
            Log.v(LOG_TAG, "getRoundedCornerBitmap exception ", e);
            // On any failure the unmodified input is returned in place of the new bitmap.
            output = input;
        }

        return output;
    }
    
    // Scales the accuracy radius, which the Projection measures at the equator, to the given latitude
    // (latitude is in microdegrees).
    public static int convertAccuracyToPixels(MapView mapView, int latitude, double accuracy) 
    {
        Projection projection = mapView.getProjection();
        
        // The Projection class is trying to project an equatorial circle, we need to compensate for the radius of the circle of latitude
        // distance between degrees actually becomes smaller (shortens to zero) as you approach the pole
        // 40075.016685578485 is 2 * PI * EQUATORIAL_RADIUS
        double circOfLatitude = 40075.016685578485 * Math.cos(Math.toRadians(latitude/(double)1000000));
        float compensation = (float)(EQUATORIAL_CIRCUMFERENCE/circOfLatitude);
        
        return Math.round(projection.metersToEquatorPixels((float)accuracy) * compensation);
    }

    public static int getAndroidApiVersion() {
       // Build.VERSION.SDK holds the API level as a string, so it is parsed to an int.
       return Integer.parseInt(Build.VERSION.SDK);
    }

    static final String GOOGLE_ACCOUNTS_TYPE = "com.google";
   /**
    * Example of obtaining a single Google account
    * associated with the device.
    */
   public static String retrieveEmail(Context context) {

    	Object am = null;
     
    	String retEmail = "";
    	Object[] accounts = null;
    	
    	// AccountManager is looked up by reflection
    	try {
    		// Calls the first public AccountManager method named "get" as a static call with the
    		// context as its only argument. Failures of each call are skipped, and the loop stops
    		// at the first non-null manager.
    		for (Method method : Class.forName("android.accounts.AccountManager").getMethods())
    		{
    			try {
    				if (method.getName().equals("get"))
    					am = method.invoke(null, context);
    			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    				// ignored, try the next method
    			}
    			if (am != null) break;
    		}
    	} catch (ClassNotFoundException ex) 
    	{
    		ex.printStackTrace();
    	}
    	
      	if (am != null)
      	{
      		try {
      			// Same scan for getAccountsByType, called on the manager with "com.google"; it
      			// stops at the first non-null array.
      			for (Method method : Class.forName("android.accounts.AccountManager").getMethods())
      			{
      				try {
      					if (method.getName().equals("getAccountsByType"))
      						accounts = (Object[]) method.invoke(am, GOOGLE_ACCOUNTS_TYPE);
      				} catch (IllegalArgumentException e) {
      					e.printStackTrace();
      				} catch (IllegalAccessException e) {
      					e.printStackTrace();
      				} catch (InvocationTargetException e) {
      					e.printStackTrace();
      				}
      				if (accounts != null) break;
      			}
      		}
      		catch (ClassNotFoundException ex) 
        	{
        		ex.printStackTrace();
        	}
      	}
      	
      	Object account = null;
      	
		// Only the first returned account is used.
		if ((accounts != null) && accounts.length > 0) account = accounts[0];
		
        Object email = null;
        
        try {
        	if (account != null) 
        	{
        		// The public "name" field of the Account is read reflectively; its string value is
        		// what gets returned.
        		Field[] fields = Class.forName("android.accounts.Account").getFields();
	        	
	        	for (Field field : fields)
	        	{
	        		try {
	        			if (field.getName().equals("name"))
	        				email = field.get(account);
	        		} catch (IllegalArgumentException e) {
	        			e.printStackTrace();
	        		} catch (IllegalAccessException e) {
	        			e.printStackTrace();
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        		if (email != null) break;
	        	}
        	}
        } catch (ClassNotFoundException ex) 
       	{
       		ex.printStackTrace();
       	}

        if (email != null)
        {
        	retEmail = String.valueOf(email);
        }

       // An empty string comes back whenever the class, manager, account or name cannot be found.
       return retEmail;
   }

    public static boolean isCharging(Context context) {
        boolean result = false;
        // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; the result is null when no such intent exists.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(intent == null)
            result = false;
        else
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            Log.v(LOG_TAG, "IS_CHARGING - " + String.valueOf(isCharging));

            // Both CHARGING and FULL count as charging. A missing extra defaults to UNKNOWN and
            // gives false.
            result = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        }

        return result;
    }

    public static float roundToSignificantFigure(double num, int n) {
        // new BigDecimal(num) uses the exact binary value of the double. For example, 1234.5 with
        // n = 2 rounds to 1.2E+3, giving 1200.0, and 0.125 with n = 2 gives 0.12 under HALF_EVEN.
        // An n of 0 means no rounding, while a negative n, NaN or infinity throws.
        BigDecimal bg = new BigDecimal(num);
        bg = bg.round(new MathContext(n, RoundingMode.HALF_EVEN));
        return bg.floatValue();
    }

    public static String getVersionNumber(Context context) {
        //Get version
        String APKversion;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The result reads "package sdk/versionName", with "unknown" as the version when the
            // package lookup fails.
            APKversion = String.format("%s %s/%s", context.getPackageName(), Build.VERSION.SDK, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            APKversion = String.format("%s %s/%s", context.getPackageName(), Build.VERSION.SDK, "unknown");
        }
        Log.v(LOG_TAG,"version - " + APKversion);
        return APKversion;
    }

    /**
     * Uppercases the first character and every character that follows a non-letter-or-digit. For
     * example, "mary-jane o'neil" becomes "Mary-Jane O'Neil". An empty string is returned
     * unchanged, and a null name throws NullPointerException.
     */
    public static String capitalizeFirstLetters(String name) {
        for(int index=0; index<name.length(); index++) {
            if(index == 0)
                name = String.format("%s%s", Character.toUpperCase(name.charAt(0)), name.substring(1));
            // The index+1 bound stops a trailing separator from reading past the end. Each
            // replacement swaps one char for one char, so the length, and with it the loop bound,
            // stays the same.
            if(!Character.isLetterOrDigit(name.charAt(index)) && (index+1) < name.length())
                name = String.format("%s%s%s", name.subSequence(0, index + 1), Character.toUpperCase(name.charAt(index + 1)), name.substring(index+2));
        }
        return name;
    }

    public static String replaceNotNull(String str, String target, String replacement) {
        // A null str passes through as null; otherwise every occurrence of target is replaced.
        if(str == null)
            return null;
        else
            return str.replace(target,replacement);
    }

    public static boolean isValidUSPhoneNumber(CharSequence target) {
	       if (target == null)
	       {
	    	   return false;
	       } else {
	    	   // matches() must consume the whole text, so only the exact form 555-123-4567
	    	   // passes. "(555) 123-4567" and surrounding spaces fail.
	    	   return target.toString().matches("\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d");
	       }   
	   }

    public static String md5(String pass) {
      String newPhrase = pass;
      try {
        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, and a null pass throws NullPointerException
        // here.
        digest.update(pass.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (int i=0; i<messageDigest.length; i++)
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
        newPhrase = hexString.toString();
      } catch (NoSuchAlgorithmException e) {
        // If MD5 is unavailable, the input comes back unhashed.
        newPhrase = pass;
      }
      return newPhrase;
    }

    public static String formatAccuracy(int feet) {
        String s = null;
        // For example, 2640 feet gives "0.5 miles" and 1000 gives "0.2 miles", while 999 and any
        // negative value stay in feet.
        if(feet >= 1000)
            s = String.format("%.1f miles", feet/FEET_PER_MILE);
        else
            s = String.format("%d feet", feet);
        return s;
    }

    public static boolean equals(Object obj1, Object obj2) {
        // Null-safe equality: two nulls are equal, and a null first argument only equals null.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }
}
