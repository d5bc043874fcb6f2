/*
 * Gives level-4 canvases the default density and builds SMS messages with the non-gsm SmsMessage
 * class.
 */
package com.miritec.android.utils;

import android.graphics.Canvas;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;

/**
 * API level 4 and above: canvas density and android.telephony.SmsMessage.
 */
public class CompatUtilsAPI4 implements CompatUtilsAdapter {

	public void setDensityDefault(Canvas c) {
		c.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	}

	@SuppressWarnings("deprecation")
	public CompatUtils.SMSMessage getSMSMessages(Object pdus[]) {
		String sender = null;
		StringBuilder body = new StringBuilder();
		// Bodies of all PDUs are joined in order and the sender comes from the last one; an empty
		// array gives a null sender and an empty body.
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			sender = message.getOriginatingAddress();
			body.append(message.getMessageBody());
		}
		return new CompatUtils.SMSMessage(sender, body.toString());
	}
}
