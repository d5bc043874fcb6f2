package com.miritec.android.communication.http.requests;

import android.util.Log;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.HttpRunner.Bean;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locates another member's phone on demand: start gives a transaction, poll tells how it went.
 */
public class OnDemandLocation
{
	protected final static String LOG_TAG = "OnDemandLocation";

	/**
	 * This is also what pollLocation returns when a poll goes unanswered.
	 */
	public static final int STATUS_LOCATING = 2;

	private final Life360Service service;
	private final HttpRunner httpRunner;

	public OnDemandLocation(Life360Service service)
	{
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}

	/**
	 * Returns the transaction id; a failure throws IllegalStateException with the server's message.
	 */
	public String startLocating(String userId)
	{
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl(URLs.ON_DEMAND_LOCATION_START);
		bean.addParam("userId", userId);
		// This call sits outside the try, so a missing token fails with NullPointerException
		// rather than IllegalStateException.
		service.getOAuth().addOAuthParams(bean);
		try
		{
			JSONObject result = new JSONObject(httpRunner.execute(bean));
			// The JSON Status decides success. A missing TransactionId is an invalid response.
			if(result.getInt("Status") != 200)
				throw new IllegalStateException(result.getString("Message"));
			return result.getString("TransactionId");
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, "Could not connect", e);
			// Both network and parse failures show the generic server_fail text; the cause only
			// goes to the log.
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	/**
	 * 2 = still locating, 3 = no result, 1 = located. An unanswered poll counts as still locating,
	 * so the next pass asks again.
	 */
	public int pollLocation(String transactionId)
	{
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl(URLs.ON_DEMAND_LOCATION_POLL);
		bean.addParam("transactionId", transactionId);
		service.getOAuth().addOAuthParams(bean);
		try
		{
			// Status is not read here, and any LocationStatus is passed on as it came. JSON
			// without LocationStatus counts as unanswered.
			return new JSONObject(httpRunner.execute(bean)).getInt("LocationStatus");
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, "Could not connect", e);
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
		}
		// Reached only after an error. Returning 2 makes the caller poll again.
		return STATUS_LOCATING;
	}
}
