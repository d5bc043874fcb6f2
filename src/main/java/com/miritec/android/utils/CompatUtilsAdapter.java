/*
 * Per-API-level implementation that CompatUtils picks once and forwards calls to.
 */
package com.miritec.android.utils;

import android.graphics.Canvas;

public interface CompatUtilsAdapter {
    
	public void setDensityDefault(Canvas c);
	
	public CompatUtils.SMSMessage getSMSMessages(Object pdus[]);
}
