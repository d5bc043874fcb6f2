package com.miritec.android.communication.http.requests;

import android.content.Context;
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
 * Wraps the login, token exchange and login-change calls. Like SignUp, a server error reaches the
 * caller as an IllegalStateException with the server's message.
 */
public class SignIn
{
	protected final static String LOG_TAG = "SignIn";

	private final Life360Service service;
	private final HttpRunner httpRunner;
	/**
	 * Holds the last response, which execute sets and readToken reads. Because it is shared, one
	 * instance serves one call at a time.
	 */
	private JSONObject result;

	/**
	 * Set only by a send or exchangeToken that succeeds; after a failure these keep their previous
	 * values.
	 */
	public String userId;
	public OAuth.OAuthToken oauth;

	public SignIn(Life360Service service)
	{
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}

	/**
	 * Signs in with an email and password, or a login id and PIN; keeps the user's id and token.
	 */
	public void send(String login, String password)
	{
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl(URLs.URL_LOGIN);
		bean.addParam("login", login);
		bean.addParam("password", password);
		readToken(bean);
	}

	/**
	 * Trades the code of a login link for the user's id and token.
	 */
	public void exchangeToken(String token)
	{
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl(URLs.URL_EXCHANGE_TOKEN);
		bean.addParam("token", token);
		readToken(bean);
	}

	/**
	 * Sets the login email and password of the member.
	 */
	public void changeLoginInfo(String uid, String email, String password)
	{
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/v2/editFamilyMember");
		bean.addParam("userId", uid);
		bean.addParam(FamilyMemberEditor.KEY_LOGIN_EMAIL, email);
		// Email and password fill both the value key and its confirm key, so the two always match.
		bean.addParam(FamilyMemberEditor.KEY_LOGIN_EMAIL_CONFIRM, email);
		bean.addParam(FamilyMemberEditor.KEY_NEW_PASSWORD, password);
		bean.addParam(FamilyMemberEditor.KEY_NEW_PASSWORD_CONFIRM, password);
		service.getOAuth().addOAuthParams(bean);
		execute(bean);
	}

	/**
	 * Asks the server what kind of login this is (see getLoginType); null when it can't be reached.
	 */
	public static JSONObject checkLogin(Context context, String login)
	{
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl(URLs.URL_LOGIN_TYPE);
		bean.addParam("login", login);
		try
		{
			// Static, so it builds its own HttpRunner from the context. No OAuth params are sent.
			return new JSONObject(HttpRunner.newInstance(context).execute(bean));
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, "Could not connect", e);
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
		}
		// null covers both a failed connection and an unreadable answer; Status is not checked.
		return null;
	}

	/**
	 * 1 = password account, 2 = PIN account, 3 = no account, 4 = invite pending.
	 */
	public static int getLoginType(JSONObject checkLogin)
	{
		// optInt gives 0 when LoginType is missing or not a number, and 0 matches none of the
		// types.
		return checkLogin.optInt("LoginType");
	}

	private void readToken(Bean bean)
	{
		// A Status other than 200 throws before any field is read.
		execute(bean);
		try
		{
			// userId is set before the token is built, so a missing Token or TokenSecret leaves
			// the new userId with the old oauth.
			userId = result.getString("UserId");
			oauth = new OAuth.OAuthToken(result.getString("Token"), result.getString("TokenSecret"));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	private void execute(Bean bean)
	{
		try
		{
			result = new JSONObject(httpRunner.execute(bean));
			// A missing Status throws JSONException and is reported as server_fail.
			if(result.getInt("Status") != 200)
				throw new IllegalStateException(result.getString("Message"));
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
}
