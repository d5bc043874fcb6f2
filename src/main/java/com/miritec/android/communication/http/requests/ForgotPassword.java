/*
 * Asks the server to start a password reset for an email address and reports whether it was
 * accepted. send posts the email without OAuth signing or cookies and keeps the parsed reply in
 * result. It returns true only when the Status string is "200". Connection or parse failures are
 * logged and return false with result set to null instead of throwing.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword {

	protected static final String LOG_TAG = "ForgotPassword";

	public JSONObject result = null;
	/**
	 * Filled from the reply's Message whenever one parses, including for failures, and reset to ""
	 * at the start of each send.
	 */
	public String statusMessage = "";
	
	private final HttpRunner httpRunner;

	public ForgotPassword(Context context) {
		httpRunner = HttpRunner.newInstance(context);
	}

	public boolean send(String email) {
		statusMessage = "";
		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/forgotPassword");
		bean.addParam("email", email);
		bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		bean.setCookie(false);
		
		try {
			String rsp = httpRunner.execute(bean);
			result = new JSONObject(rsp);
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "Could not connect to Life360", ioe);
			result = null;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not connect to Life360", e);
			result = null;
		}

		return _handleResponse(email);
	}

	/**
	 * Message is read before the status decides anything, so a reply without Message returns false
	 * even if its Status is "200".
	 */
	private boolean _handleResponse(String email) {

		boolean success = false;

		try {
			if (result != null) {

				String status = result.getString("Status");
				statusMessage = result.getString("Message");
				success = status.equals("200");

			} else {
				success = false;
			}
		} catch (JSONException e) {
			success = false;
		}

		return success;
	}

}
