package com.miritec.android.utils;

import android.graphics.Canvas;
import android.telephony.gsm.SmsMessage;

/**
 * API level 3: the canvas has no density, and SMS come through the gsm package.
 */
@SuppressWarnings("deprecation")
public class CompatUtilsAPI3 implements CompatUtilsAdapter {

	/**
	 * Nothing to do: the canvas has no density at this level.
	 */
	public void setDensityDefault(Canvas c) {
	}

	public CompatUtils.SMSMessage getSMSMessages(Object pdus[]) {
		String sender = null;
		StringBuilder body = new StringBuilder();
		// A long SMS comes as several PDUs; the bodies are joined in order and the sender is the
		// last PDU's. No PDUs give a null sender and an empty body.
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			sender = message.getOriginatingAddress();
			body.append(message.getMessageBody());
		}
		return new CompatUtils.SMSMessage(sender, body.toString());
	}
}
