/*
 * Sends field edits and deletions of family members to the server, signed with the service's OAuth
 * parameters. Each public method clears response and statusMessage, builds a POST bean, and runs
 * it on the one runner created in the constructor. It parses the reply as JSON and then calls
 * checkError, which throws unless Status is 200. Every failure surfaces as IllegalStateException.
 * After a server-reported failure, statusMessage keeps the server's Message for callers to read
 * once they catch it. Because response and statusMessage are shared instance state, one editor
 * should not run two requests at once.
 */
package com.miritec.android.communication.http.requests;

import android.util.Log;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberEditor {

  private static final String LOG_TAG = "FamilyMemberEditor";

  /**
   * The KEY_ constants are form field names that callers pass as the key argument or as map keys.
   */
  public static final String KEY_ADMIN = "admin";

  public static final String KEY_EMAIL = "email";

  public static final String KEY_PHONE = "phone";

  public static final String KEY_FIRST_NAME = "first_name";

  public static final String KEY_LAST_NAME = "last_name";

  /**
   * Sent only when a member who logs in by email changes their email, in place of the plain email
   * field.
   */
  public static final String KEY_LOGIN_EMAIL = "new_email";

  public static final String KEY_LOGIN_EMAIL_CONFIRM = "confirm_new_email";

  public static final String KEY_CURRENT_PASSWORD = "old_password";

  public static final String KEY_NEW_PASSWORD = "new_password";

  public static final String KEY_NEW_PASSWORD_CONFIRM = "confirm_new_password";

  public static final String KEY_NAME = "name";

  /**
   * Holds the last parsed reply; every request resets it to null first so checkError never judges
   * a previous reply.
   */
  private JSONObject response;

  private final HttpRunner httpRunner;

  /**
   * Set only by checkError on a non-200 status; after a successful call it is the empty string.
   */
  public String statusMessage = "";

  private Life360Service service;

  public final static String KEY_MAP_FIRE = "map_fire";

  public final static String KEY_MAP_POLICE = "map_police";

  public final static String KEY_MAP_HOSPITALS = "map_hospital";

  public final static String KEY_MAP_OFFENDERS = "map_offender";

  public final static String KEY_MAP_FAMILY = "map_family";

  public FamilyMemberEditor(Life360Service context) {
    service = context;
    httpRunner = HttpRunner.newInstance(context);
  }

  public void editFamilyMemberValue(String uid, String key, String value) {
    response = null;
    statusMessage = "";
    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");
    bean.setUrl("/api/mobile/v2/editFamilyMember");
    bean.addParam("userId", uid);

    // Handle changing login email
    if (KEY_EMAIL.equals(key) && (service.getFamilyMember(uid).isEmailLogin))
    {
      // For an email-login member an email change goes out as the new login email plus an
      // identical confirmation, rather than as the email field.
      bean.addParam(KEY_LOGIN_EMAIL, value);
      bean.addParam(KEY_LOGIN_EMAIL_CONFIRM, value);
    }
    else
    {
      bean.addParam(key, value);
    }

    service.getOAuth().addOAuthParams(bean);
    try {
      String rsp = httpRunner.execute(bean);
      response = new JSONObject(rsp);
    } catch (IOException ioe) {
      Log.e(LOG_TAG, "Could not connect", ioe);
      // Connection failures pass the exception's own message on, unlike checkError, which uses the
      // localized server-failure text.
      throw new IllegalStateException(ioe.getMessage());
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Invalid response", e);
      throw new IllegalStateException(e.getMessage());
    }
    checkError();
  }

  public void deleteFamilyMember(String userId) {
    response = null;
    statusMessage = "";
    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");
    bean.setUrl("/api/mobile/v2/deleteFamilyMember");
    bean.addParam("userId", userId);
    service.getOAuth().addOAuthParams(bean);
    try {
      String rsp = httpRunner.execute(bean);
      response = new JSONObject(rsp);
    } catch (IOException ioe) {
      Log.e(LOG_TAG, "Could not connect", ioe);
      throw new IllegalStateException(ioe.getMessage());
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Invalid response", e);
      throw new IllegalStateException(e.getMessage());
    }
    checkError();
  }

  /**
   * Null map values are sent as empty strings, so {"phone": null} posts phone="" and the field is
   * sent blank rather than left out.
   */
  public void editFamilyMemberValues(String uid, Map<String, String> values) {
    response = null;
    statusMessage = "";
    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");
    bean.setUrl("/api/mobile/v2/editFamilyMember");
    bean.addParam("userId", uid);

    // Add key value pairs
    for (Map.Entry<String, String> entry : values.entrySet()) {
      bean.addParam(entry.getKey(), entry.getValue() == null ? "" : entry
        .getValue());
    }

    service.getOAuth().addOAuthParams(bean);
    try {
      String rsp = httpRunner.execute(bean);
      response = new JSONObject(rsp);
    } catch (IOException ioe) {
      Log.e(LOG_TAG, "Could not connect", ioe);
      throw new IllegalStateException(ioe.getMessage());
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Invalid response", e);
      throw new IllegalStateException(e.getMessage());
    }
    checkError();
  }

  /**
   * Status is read as an int here. A missing Status or Message raises JSONException, which maps to
   * the localized server-failure text. A non-200 reply, for example 403, is logged as "Error: 403
   * <Message>" and thrown with just the Message.
   */
  private void checkError() {
    try {
      if (response == null) {
        throw new IllegalStateException(service.getString(R.string.server_fail));
      } else {
        int status = response.getInt("Status");
        if (status != 200) {
          statusMessage = response.getString("Message");
          Log.e(LOG_TAG, "Error: " + status + " " + statusMessage);
          throw new IllegalStateException(statusMessage);
        }
      }
    } catch (JSONException je) {
      Log.e(LOG_TAG, "Unexpected result", je);
      throw new IllegalStateException(service.getString(R.string.server_fail));
    }
  }

}
