/*
 * Builds form POST requests as Bean objects, sends them through the shared HttpRunner, and parses
 * each reply into the response field. Most calls then go through checkError, which turns a missing
 * reply, a Status other than 200 or an unreadable status into an IllegalStateException and copies
 * the server's Message into statusMessage. sendCreate fills userId and oauth from its reply, while
 * the other calls sign their requests with the service's OAuth parameters. sendAddMembers first
 * reads names, emails and phone numbers from the device contacts, then sends them as one JSON
 * array.
 */
package com.miritec.android.communication.http.requests;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.HttpRunner.Bean;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the sign-up, family-member, invite, password and upgrade calls. Each call keeps its parsed
 * reply in response, and a server error reaches the caller as an IllegalStateException.
 */
public class SignUp
{
	protected final static String LOG_TAG = "SignUp";

	/**
	 * Supplies the OAuth parameters, the content resolver and the string resources used for error
	 * text.
	 */
	private Life360Service service;

	/**
	 * Static, so each new SignUp replaces the runner that every instance uses for its calls.
	 */
	private static HttpRunner httpRunner;

	/**
	 * Latest parsed reply; checkError and handleAddMemberResponse read it, so it must be set by
	 * the current call before either runs.
	 */
	private JSONObject response;

	/**
	 * Set only by sendCreate, from the Token and TokenSecret fields of the reply.
	 */
	public OAuth.OAuthToken oauth;
	/**
	 * Holds the server's Message after a non-200 reply; some calls reset it to empty before
	 * sending.
	 */
	public String statusMessage = "";
	public String userId;

	public SignUp(Life360Service service)
	{
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}

	/**
	 * Sends the password twice, as password and confirm_password, and returns the new token.
	 * Example: the reply {"Status":200,"UserId":"7","Token":"t","TokenSecret":"s"} sets userId to
	 * "7" and oauth to the pair (t, s); if any of these keys is missing, a JSONException is raised
	 * and reported as server_fail.
	 */
	public OAuth.OAuthToken sendCreate(String login,String password, String invite_code, String invite_src,Map<String,String> optionalParam)
	{
		statusMessage ="";
		//create data
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/v2/signup");
		bean.addParam("login",login);
		bean.addParam("password",password);
		bean.addParam("confirm_password",password);
		bean.addParam("invite_code",invite_code);
		bean.addParam("invite_src",invite_src);
		// A null map adds nothing; its entries are added after the fixed parameters.
		if (optionalParam != null)
		{
			for (String key : optionalParam.keySet())
				bean.addParam(key,optionalParam.get(key));
		}
		bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		// No OAuth parameters are added here, unlike the calls that follow.
		bean.setCookie(false);

		try
		{
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
			// Checked before reading the fields, so a non-200 reply reports the server's Message
			// instead of failing on a missing UserId.
			checkError();
			userId = response.getString("UserId");
			String token = response.getString("Token");
			String secret = response.getString("TokenSecret");
			oauth = new OAuth.OAuthToken(token,secret);
			return oauth;
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect",e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	/**
	 * Send add member request to server. Returns personal pin or id of user added
	 * @param name
	 * @param email
	 * @param phone
	 * @return personal pin or id of user added
	 */
	public String sendAddMember(String name, String email, String phone)
	{
		response = null;
		statusMessage ="";

		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/v2/addFamilyMember");

		bean.addParam("name",name);
		// TextUtils.isEmpty is true for both null and "", so either value leaves that parameter
		// out.
		if(!TextUtils.isEmpty(email))
			bean.addParam("email",email);
		if(!TextUtils.isEmpty(phone))
			bean.addParam("phone",phone);
		service.getOAuth().addOAuthParams(bean);

		try
		{
			String rsp = httpRunner.execute(bean);
			Log.e(LOG_TAG,"RSP received");
			response = new JSONObject(rsp);
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect",e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}

		// The status check happens inside handleAddMemberResponse, after the reply has been
		// parsed.
		return handleAddMemberResponse();
	}

	/**
	 * Send add member request to server. Returns names of {@link com.miritec.android.data.Member} added
	 * @param lookupIds array of contact lookup ids of people to add as {@link com.miritec.android.data.Member}
	 * @return names of {@link com.miritec.android.data.Member}s added
	 */
	public String[] sendAddMembers(String[] lookupIds)
	{
		// Returned as is, with no request sent, when lookupIds is null or empty.
		String[] returnIds = new String[0];
		String lookup = null;
		JSONObject person;
		JSONArray family = new JSONArray();
		if(lookupIds != null && lookupIds.length != 0)
		{
			Uri contact;
			String[] cols;
			Cursor cur;
			for(int i = 0; i < lookupIds.length; i++)
			{
				lookup = lookupIds[i];
				person = new JSONObject();
				contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
				// The first query fetches only the display name for this lookup key.
				cur = service.getContentResolver().query(contact,
						new String[]{ContactsContract.Contacts.DISPLAY_NAME},
						null,
						null,
						null);
				// A lookup key that matches no contact closes its cursor and is skipped, so it
				// adds nothing to family.
				if(cur.moveToNext())
				{
					try
					{
						person.put("name", cur.getString(0));
					}
					catch(JSONException e)
					{
						Log.e(LOG_TAG, "Could not set name", e);
						// The finally block still closes the cursor before the loop moves on to
						// the next key.
						continue;
					}
					finally
					{
						cur.close();
					}

					//get emails
					cur = service.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
							new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
							ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?",
							new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, lookup},
							null);
					JSONArray emails = new JSONArray();
					while(cur.moveToNext())
					{
						try
						{
							emails.put(emails.length(), cur.getString(0));
						}
						catch(JSONException e)
						{
							Log.e(LOG_TAG, "Cannot add email", e);
						}
					}
					cur.close();
					// The email key is added only when at least one address was found, so a person
					// may carry only a name.
					if(emails.length() > 0)
					{
						try
						{
							person.put("email", emails);
						}
						catch(JSONException e)
						{
							Log.e(LOG_TAG, "Cannot add email", e);
						}
					}
					//get phone numbers
					cur = service.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
							new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
							ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?",
							new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, lookup},
							null);

					JSONArray phones = new JSONArray();
					while(cur.moveToNext())
					{
						try
						{
							phones.put(phones.length(), cur.getString(0));
						}
						catch(JSONException e)
						{
							Log.e(LOG_TAG, "Could not add phone number", e);
						}
					}
					cur.close();
					if(phones.length() > 0)
					{
						try
						{
							person.put("phone", phones);
						}
						catch(JSONException e)
						{
							Log.e(LOG_TAG, "Cannot add phone", e);
						}
					}
					try
					{
						// Putting at index length() appends to the end of the array.
						family.put(family.length(), person);
					}
					catch(JSONException e)
					{
						Log.e(LOG_TAG, "Could not add person to array", e);
					}
				}
				else
				{
					cur.close();
				}
			}

			// The request is still sent when no contact was found; in that case family serialises
			// to "[]".
			Bean bean = new Bean();
			bean.setMethod("POST");
			bean.setUrl("/api/mobile/v2/inviteNewFamilyMembers");
			service.getOAuth().addOAuthParams(bean);
			bean.setCookie(false);

			try
			{
				bean.addParam("family", family.toString());
				String rsp = httpRunner.execute(bean);
				response = new JSONObject(rsp);
				checkError();

				//get members from response
				JSONArray familyArray = response.getJSONArray("family");
				// The result size follows the reply's family array, not the number of keys sent;
				// optString gives "" for an entry with no name.
				returnIds = new String[familyArray.length()];
				for(int i = 0; i < familyArray.length(); i++)
				{
					JSONObject familyMem = familyArray.getJSONObject(i);
					returnIds[i] = familyMem.optString("name");
				}
			}
			catch(IOException e)
			{
				Log.e(LOG_TAG, "Could not send members", e);
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
			catch(JSONException e)
			{
				Log.e(LOG_TAG, "Could not parse response", e);
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
		}
		return returnIds;
	}

	
	/**
	 * Send update to other members than yourself
	 * 
	 * @param userId Id of family to send
	 * @param phoneNumber Phone Number
	 */
	public void sendTrackingRequest(String userId, String phoneNumber)
	{
		//create data
		Bean bean = new Bean();
		bean.setMethod("POST");
		// The server rejects the call through Status, which checkError checks after the try block.
		bean.setUrl("/api/mobile/sendInstantUpdateInvite");
		bean.addParam("userId",userId);
		bean.addParam("phoneNumber",phoneNumber);
		service.getOAuth().addOAuthParams(bean);
		bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		bean.setCookie(false);

		try
		{
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect",e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}

		// Placed outside the try block, so the server's own Message reaches the caller unchanged.
		checkError();
	}
	
	/**
	 * Send update to other members than yourself
	 * 
	 * @param userId Id of family to send
	 * @param phoneNumber Phone Number
	 */
	public void resendTrackingRequest(String userId, String phoneNumber)
	{
		//create data
		Bean bean = new Bean();
		bean.setMethod("POST");
		// Uses the same parameters as sendTrackingRequest but a different path, and does not set
		// the content type or cookie flag.
		bean.setUrl("/api/mobile/resendInstantUpdateInvite");
		bean.addParam("userId",userId);
		bean.addParam("phoneNumber",phoneNumber);
		service.getOAuth().addOAuthParams(bean);

		try
		{
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect",e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}

		checkError();
	}

	/**
	 * Sends an invite to the specified email and/or phone
	 * @param userId
	 * @param email
	 * @param phone
	 */
	public void sendInvite(String userId, String email, String phone)
	{
		// Cleared first, as is statusMessage, so that a failure reports only this call's result.
		response = null;
		statusMessage ="";
		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/v2/sendMergeInvite");
		bean.addParam("userId",userId);
		if(!TextUtils.isEmpty(email))
			bean.addParam("email", email);
		if(!TextUtils.isEmpty(phone))
			bean.addParam("phone", phone);

		service.getOAuth().addOAuthParams(bean);

		try
		{
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
			checkError();
			return;
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect",e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG,"Invalid response",e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	/**
	 * Invite yourself to create a new account
	 * @param userId your userId
	 * @param email your email
	 */
	public void inviteMyself(String userId, String email)
	{
		Bean bean = new Bean();
		bean.setUrl("/api/mobile/v2/sendInviteMyself");
		bean.setMethod("POST");
		bean.addParam("userId", userId);
		bean.addParam("email",email);
		service.getOAuth().addOAuthParams(bean);
		try
		{
			// A local runner for this call only; it hides the static field.
			HttpRunner httpRunner = HttpRunner.newInstance(service);
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
			checkError();
			return;
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Failed invite", e);
			// Unlike most calls here, the exception carries the underlying error message rather
			// than the server_fail string.
			throw new IllegalStateException(e.getMessage());
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Failed invite", e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Set the password for a family member
	 * @param email member email
	 * @param adminPassword admin password
	 * @param newMemberPassword new member password
	 */
	public void setMemberPassword(String email, String adminPassword, String newMemberPassword)
	{
		Bean bean = new Bean();
		bean.setUrl("/api/mobile/v2/associatePassword");
		bean.setMethod("POST");
		bean.addParam("login",email);
		bean.addParam("admin_password", adminPassword);
		bean.addParam("new_password", newMemberPassword);
		// The new password is sent twice, as new_password and confirm_password.
		bean.addParam("confirm_password", newMemberPassword);

		// A fresh runner, as in inviteMyself, rather than the static one.
		HttpRunner httpRunner = HttpRunner.newInstance(service);
		try
		{
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
			checkError();
			return;
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect", e);
			throw new IllegalStateException(e.getMessage());
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Upgrade profile to enable instant update
	 * 
	 * @param ccName Credit card customer name
	 * @param ccNum Credit card number
	 * @param ccExpMonth Credit card expiration month
	 * @param ccExpYear Credit card expiration year
	 * @param ccZip Credit card billing zip code
	 */
	public void instantUpdateUpgrade(String ccName, String ccNum, String ccExpMonth, String ccExpYear, String ccZip)
	{
		response = null;
		statusMessage ="";

		Bean bean = new Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/purchaseInstantUpdate");

		// The card details are sent as plain form parameters alongside the OAuth parameters.
		bean.addParam("cc_name",ccName);
		bean.addParam("cc_num",ccNum);
		bean.addParam("cc_billing_zip",ccZip);
		bean.addParam("cc_expiry_month",ccExpMonth);
		bean.addParam("cc_expiry_year",ccExpYear);
		service.getOAuth().addOAuthParams(bean);

		try
		{
			String rsp = httpRunner.execute(bean);
			response = new JSONObject(rsp);
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG,"Could not connect",e);
			throw new IllegalStateException(e.getMessage());
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(e.getMessage());
		}

		// Runs after parsing, so a connection or parse failure reports its exception message,
		// while a server rejection reports Message.
		checkError();
	}

	/**
	 * Prefers PersonalPin and falls back to userId, with a lowercase u, unlike the UserId key read
	 * in sendCreate. Example: {"Status":200,"userId":"42"} returns "42"; a reply with neither key
	 * raises an exception with a fixed text.
	 */
	private String handleAddMemberResponse()
	{
		checkError();

		// error not thrown, so we should have a valid object for any being valid JSON
		try
		{
			if(response.has("PersonalPin"))
				return response.getString("PersonalPin");
			else
				return response.getString("userId");
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException("Unable to contact Orbitrack");
		}
	}

	/**
	 * A null response, or a missing or non-integer Status, ends in server_fail. An
	 * IllegalStateException thrown inside the try block is not caught by the JSONException
	 * handler, so it propagates as is.
	 */
	private void checkError()
	{
		try
		{
			if(response == null)
			{
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
			int status = response.getInt("Status");
			if(status != 200)
			{
				// If Message is absent, getString throws before the assignment, so statusMessage
				// keeps its old value and the caller gets server_fail.
				statusMessage = response.getString("Message");

				throw new IllegalStateException(statusMessage);
			}
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
}
