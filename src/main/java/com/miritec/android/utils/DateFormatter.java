/*
 * Holds one epoch-millisecond timestamp and renders it in three ways. It can give a rounded age
 * such as 2 hours, with ago optionally appended, or a SimpleDateFormat pattern in the US locale.
 * It can also give a history label whose detail grows with distance from the current time, which
 * every call reads afresh.
 */
package com.miritec.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {

	private static final String[] PERIODS = new String[] {"second", "minute", "hour", 
		                         "day", "week", "month", "year", "decade" };
		private static final float[] LENGTHS = new float[] {60, 60, 24, 7, 4.35f, 12, 10 };
		private final long date;

		public DateFormatter(long date) {
			this.date = date;
		}

		public String formatAsLasted() {

			String res;
			long diff = date;
			if (diff <= 0) {
				return "";
				}
		    // Elapsed seconds floored at 1, so the current instant or a future timestamp reports 1
		    // second.
		    diff = Math.max(1, (System.currentTimeMillis() - diff ) / 1000);
		    int j = 0;
		    // Each pass divides by the next unit length and rounds. For 7200 seconds, 7200/60
		    // gives 120, then 120/60 gives 2, and 2 is under 24, so j stops at 2 and the result is
		    // 2 hours. For 90 seconds, 1.5 rounds up to 2 minutes. At most seven passes run, so j
		    // stays within the eight period names.
		    for (int max = LENGTHS.length; (j < max) && (diff >= LENGTHS[j]); j++)
		    {
		      diff = Math.round(diff / LENGTHS[j]);
		    }
		    if ((diff < 0) && (diff > -20) && (j == 0)) {
		      diff = Math.abs(diff);
		    }
		    res = PERIODS[j];
		    if (diff != 1L) {
		      res = res + "s";
		    }
		    return String.format("%d %s", diff, res);
	  }
	  
	  public String formatAsLastedWithAgo() {
		  String res = formatAsLasted();
		  if (res != null && res.length() > 0 ) {
			  res += " ago";
		  }
	      return res;
	  }
	  
	  /**
	   * The long timestamp reaches format(Object), which accepts a Number as epoch milliseconds; a
	   * new formatter is built on each call.
	   */
	  public String format(String format) {
	    SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
	    return formatter.format(date);
	  }
	  
	  public String formatAsHistoryDate() {
		  String res;
		  long currentMills = System.currentTimeMillis();
		   
		  // The checks run from the narrowest span to the widest, and the first match picks the
		  // pattern.
		  if (isSameDate(currentMills)) {
			  res = format("hh:mm a");
		  } else if (isSameWeek(currentMills)) { 
			  res = format("EE hh:mm a");
		  } else if (isSameYear(currentMills)) {
			  res = format("MMM dd hh:mm a");
		  } else {
			  res = format("MM/dd/yyyy hh:mm a");
		  }
	      return res;
	  }
	  
	  private Boolean isSameDate(long targetTime) {
		    Calendar targetCal = Calendar.getInstance();
		    targetCal.setTimeInMillis(targetTime);

		    Calendar resultCal = Calendar.getInstance();
		    resultCal.setTimeInMillis(date);
		    
		    return resultCal.get(Calendar.DATE) == targetCal.get(Calendar.DATE) &&
		            resultCal.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH) &&
		            resultCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR);
	  }
	  
	  private Boolean isSameWeek(long targetTime) {
		  // Day numbers since the epoch, in UTC. Day 0 was a Thursday, so adding 3 puts week
		  // boundaries on Mondays: Sunday, day 3, gives 6/7 = 0, and Monday, day 4, gives 7/7 = 1.
		  long resultDate = date / (1000 * 60 * 60 * 24);
		  long currentDate = targetTime / (1000 * 60 * 60 * 24);
		  
		  return (resultDate + 3) / 7 == (currentDate + 3) / 7;
	  }
	  
	  private Boolean isSameYear(long targetTime) {
		    Calendar targetCal = Calendar.getInstance();
		    targetCal.setTimeInMillis(targetTime);

		    Calendar resultCal = Calendar.getInstance();
		    resultCal.setTimeInMillis(date);
		    
		    return resultCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR);
	  }
	  
}
