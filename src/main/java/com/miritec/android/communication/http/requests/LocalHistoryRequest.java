/*
 * Loads a member's location history and turns it into HistoryRecord objects. getHistory posts the
 * user id with OAuth parameters and sets 20-second connect and read timeouts on the instance's
 * runner. It then checks Status through checkError and parses the LocationHistory array. Failures
 * surface as IllegalStateException with either the localized server-failure text or the server's
 * Message. A null LocationHistory yields null rather than an empty list.
 */
package com.miritec.android.communication.http.requests;

import android.location.Location;
import android.util.Log;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalHistoryRequest {

  private static final String LOG_TAG = "LocalHistoryRequest";

  private JSONObject response;

  private final HttpRunner httpRunner;

  public String status = "";

  public String statusMessage = "";

  private Life360Service service;

  public LocalHistoryRequest(Life360Service context) {
    service = context;
    httpRunner = HttpRunner.newInstance(context);
  }

  public List<HistoryRecord> getHistory(String member) {
    response = null;
    statusMessage = "";
    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");
    bean.setUrl("/api/mobile/getLocationHistory");
    bean.addParam("UserId", member);
    service.getOAuth().addOAuthParams(bean);
    // The runner belongs to this instance, so these timeouts also apply to its later requests.
    // 20000 ms is 20 seconds for both connecting and waiting on the socket.
    HttpParams hparams = httpRunner.getParams();
    HttpConnectionParams.setConnectionTimeout(hparams, 20000);
    HttpConnectionParams.setSoTimeout(hparams, 20000);
    httpRunner.setParams(hparams);
    try {
      String result = httpRunner.execute(bean);
      response = new JSONObject(result);
      // Status is checked before parsing, so a non-200 reply raises its Message instead of a parse
      // error. That exception is not caught below and reaches the caller unchanged.
      checkError();
      return parseResult(response);
    } catch (IOException ioe) {
      throw new IllegalStateException(service.getString(R.string.server_fail));
    } catch (JSONException e) {
      throw new IllegalStateException(service.getString(R.string.server_fail));
    }
  }

  public List<HistoryRecord> parseResult(JSONObject result)
    throws JSONException {
    if (result.isNull("LocationHistory"))
      return null;
    JSONArray jsonArray = result.getJSONArray("LocationHistory");
    List<HistoryRecord> hrecords = new ArrayList<HistoryRecord>();
    for (int i = 0; i < jsonArray.length(); i++) {
      hrecords.add(jsonToHistoryRecord(jsonArray.getJSONObject(i)));
    }
    return hrecords;
  }

  private HistoryRecord jsonToHistoryRecord(JSONObject json)
    throws JSONException {
    double lat = json.getDouble("lat");
    double lon = json.getDouble("lon");
    // The server sends seconds and HistoryRecord gets milliseconds, so a locDelta of 90 becomes
    // 90000.
    long locTimestamp = json.getLong("locTimestamp") * 1000l;
    long locDelta = json.getLong("locDelta") * 1000l;
    Location l = new Location("history");
    l.setLatitude(lat);
    l.setLongitude(lon);
    // Both an absent address and a JSON null become "".
    String address1 = json.isNull("address1") ? "" : json
      .getString("address1");
    String address2 = json.isNull("address2") ? "" : json
      .getString("address2");
    return new HistoryRecord(l, address1, address2, locDelta, locTimestamp);
  }

  /**
   * Checks the reply like FamilyMemberEditor.checkError but does not log a non-200 status. It
   * stores the Message in statusMessage and throws it, and missing fields map to the localized
   * server-failure text.
   */
  private void checkError() {
    try {
      if (response == null) {
        throw new IllegalStateException(service.getString(R.string.server_fail));
      } else {
        int status = response.getInt("Status");
        if (status != 200) {
          statusMessage = response.getString("Message");
          throw new IllegalStateException(statusMessage);
        }
      }
    } catch (JSONException je) {
      Log.e(LOG_TAG, "Unexpected result", je);
      throw new IllegalStateException(service.getString(R.string.server_fail));
    }
  }

}
