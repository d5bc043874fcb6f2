/*
 * Fetches family information, including member locations, in two steps that callers chain. update
 * posts the device's location and OAuth parameters and returns the parsed JSON, or null on
 * failure. processResult takes that object and returns the FamilyMemberInfo array, logging the
 * user out when the status is 401.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdate {

  private static final String LOG_TAG = "UpdateInfo";

  public static JSONObject update(Life360Service ctx) {

    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");
    bean.setUrl("/api/mobile/getFamilyInfo");
    ctx.addLocationParams(bean);
    // locationUpdateSent runs only after the reply parses as JSON, so a failed connection or an
    // invalid body leaves the location unmarked as sent.
    ctx.getOAuth().addOAuthParams(bean);

    JSONObject familyInfo = null;
    HttpRunner httpRunner = HttpRunner.newInstance(ctx);
    try {
      String rsp = httpRunner.execute(bean);
      familyInfo = new JSONObject(rsp);

      // If location update is sent, then call this routine
      ctx.locationUpdateSent();

    } catch (IOException ioe) {
      Log.e(LOG_TAG, "Unable to connect to Life360", ioe);
    } catch (JSONException je) {
      Log.e(LOG_TAG, "Invalid response from Life360", je);
    }

    return familyInfo;
  }

  public static JSONArray processResult(Life360Service ctx,
    JSONObject familyInfo) {
    // -1 stands for a missing or unreadable Status and matches neither branch, so processResult
    // returns null for it, as it does for any status other than 200.
    int ret = -1;

    JSONArray locations = null;
    if (familyInfo != null) {

      try {
        ret = familyInfo.getInt("Status");
      } catch (Exception e) {
      }

      if (ret == 200) {
        try {

          locations = familyInfo.getJSONArray("FamilyMemberInfo");

        } catch (JSONException e) {
          Log.e(LOG_TAG, "Failed to parse json result from field FamilyMemberInfo", e);
        }
      }
      else if (ret == 401)
      {
        // auth fail
        ctx.logout();
      }
    }

    return locations;
  }

}
