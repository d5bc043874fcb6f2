/*
 * Queries the server for offender records near a map area and for one offender's details, parsing
 * the JSON into Offender and OffenderInfo objects. getOffenderListForCenter posts the centre and
 * spans. handleGetOffendersList and processDetails then walk success, Details, offenders and each
 * item's Offender object, keeping at most MAX_OFFENDERS_COUNT entries. getOffenderInfo fetches one
 * record by id through handleGetOffenderInfo. Requests carry no OAuth parameters or cookies, and
 * failures are logged and returned as an empty list or null rather than thrown. Text fields are
 * read through getOffenderInfoString, which yields "" for any absent key.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.data.safety.OffenderInfo;
import com.miritec.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadOffenders {

  private static final String LOG_TAG = "GetSexOffenders";

	/**
	 * Sent to the server as maxOffenders and enforced again while parsing, so an oversized reply
	 * is still cut to this many entries.
	 */
	private static final int MAX_OFFENDERS_COUNT = 100;
  
  private static final String RESULT_SUCCESS_KEY = "success";

  // List of offenders
  private static final String RESULT_DETAILS_KEY = "Details";

  private static final String RESULT_OFFENDERS_KEY = "offenders";

  private static final String RESULT_OFFENDER_ID_KEY = "id";

  private static final String RESULT_OFFENDER_LAT_KEY = "latitude";

  private static final String RESULT_OFFENDER_LON_KEY = "longitude";

  // Specific offender info
  private static final String RESULT_OFFENDER_KEY = "Offender";

  private static final String RESULT_OFFENDER_CHARGES = "OffenderCharges";

  /**
   * Joins entries with "|": ["a", "b", "c"] becomes "a|b|c", and an empty list becomes "".
   */
  private static String formatToParamValue(ArrayList<String> list) {
    StringBuilder sb = new StringBuilder(32);
    int size = list.size();
    for (int i = 0; i < size; i++) {
      sb.append(list.get(i)).append("|");
    }
    // Drops the separator appended after the last entry; the length check keeps an empty list from
    // deleting at index -1.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Replaces only spaces, so "a b" becomes "a%20b" and every other character is left as is.
   */
  private static String escapeString(String str) {
    return str.replace(" ", "%20");
  }

  public static ArrayList<Offender> getOffenderListForCenter(
    Context ctx,
    float centerLat,
    float centerLon,
    float latDelta,
    float lonDelta) {
    HttpRunner.Bean bean = new HttpRunner.Bean();
    bean.setMethod("POST");

    String str = "/offenders/getOffenderListForCenter";

    str = escapeString(str);
    bean.setUrl(str);

    bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
    bean.setCookie(false);

    // Floats are formatted with String.valueOf, so 37.5f is sent as "37.5".
    bean.addParam("lat", String.valueOf(centerLat));
    bean.addParam("lon", String.valueOf(centerLon));
    bean.addParam("latDelta", String.valueOf(latDelta));
    bean.addParam("lonDelta", String.valueOf(lonDelta));
    bean.addParam("maxOffenders", String.valueOf(MAX_OFFENDERS_COUNT));

    // Stays null after a connection or parse failure, and handleGetOffendersList then returns an
    // empty list.
    JSONObject result = null;

    try {
      HttpRunner httpRunner = HttpRunner.newInstance(ctx);
      String rsp = httpRunner.execute(bean);
      result = new JSONObject(rsp);
    } catch (IOException ioe) {
      Log.e(LOG_TAG, "Could not connect to Life360", ioe);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Invalid response from Life360", e);
    }
    return handleGetOffendersList(result);
  }

  /**
   * Reads the whole stream and appends '\n' after every line, including the last, so "a\r\nb"
   * becomes "a\nb\n". A read error returns "", and the stream is closed in every case.
   */
  public static String getText(InputStream is) {
    String response = "";
    BufferedReader bufferedReader = new BufferedReader(
      new InputStreamReader(is), 8192);
    StringBuilder sb = new StringBuilder();
    try {
      String line = null;
      while ((line = bufferedReader.readLine()) != null) {
        sb.append(line).append('\n');
      }
      response = sb.toString();
    } catch (Exception e) {
    } finally {
      try {
        is.close();
      } catch (Exception e) {
      }
    }
    return response;
  }

  /**
   * Always returns a list, never null. A JSONException anywhere, including inside processDetails,
   * stops parsing but keeps the offenders already added, so a reply that breaks partway yields a
   * partial list.
   */
  private static ArrayList<Offender> handleGetOffendersList(JSONObject result) {

    ArrayList<Offender> result_offendersList = new ArrayList<Offender>();
    if (result != null) {
      try {

        boolean success = result.getBoolean(RESULT_SUCCESS_KEY);

        if (success) {

          JSONObject detailsJO = result.getJSONObject(RESULT_DETAILS_KEY);

          if (detailsJO != null) {
            JSONArray offenders = detailsJO
              .getJSONArray(RESULT_OFFENDERS_KEY);

            if (offenders != null) {

              processDetails(offenders, result_offendersList,
                MAX_OFFENDERS_COUNT);

            }
          }

        }

      } catch (JSONException e) {
      }

    }
    return result_offendersList;
  }

  private static void processDetails(
    JSONArray offenders,
    ArrayList<Offender> result_offendersList,
    int maxSize) throws JSONException {
    // An item that is not an object or lacks the Offender key throws JSONException out of this
    // loop, ending it for all later items.
    if (offenders != null) {
      for (int i = 0; i < offenders.length(); i++) {
        JSONObject tempOffenderJO = offenders.getJSONObject(i);
        if (tempOffenderJO != null) {
          JSONObject offenderJO = tempOffenderJO
            .getJSONObject(RESULT_OFFENDER_KEY);
          if (offenderJO != null) {
            // Items that fail to parse come back as null and are skipped without counting toward
            // maxSize.
            Offender offender = processOffendersArrayItem(offenderJO);
            if (offender != null) {
              result_offendersList.add(offender);
              // The check runs after adding, so the list stops at maxSize entries.
              if (result_offendersList.size() >= maxSize) {
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * id, latitude and longitude are required, and if any is missing or malformed the whole item is
   * dropped as null. Address and city come from optional fields that default to "".
   */
  private static Offender processOffendersArrayItem(JSONObject offenderJO) {

    Offender result_offender = null;
    try {
      String id = offenderJO.getString(RESULT_OFFENDER_ID_KEY);
      double latitude = offenderJO.getDouble(RESULT_OFFENDER_LAT_KEY);
      double longitude = offenderJO.getDouble(RESULT_OFFENDER_LON_KEY);

      // The passive provider name only labels the Location; the coordinates come from the reply.
      Location location = new Location(LocationManager.PASSIVE_PROVIDER);
      location.setLatitude(latitude);
      location.setLongitude(longitude);

      result_offender = new Offender(id, location);
      // Passing true gives list entries the full physical description, not just name and photo.
      OffenderInfo offenderInfo = processOffenderInfo(offenderJO, true);
      result_offender.setPersonInfo(offenderInfo);
      result_offender.setAddress(getAddress(offenderJO), getCity(offenderJO));
    } catch (Exception e) {
      Log.e(LOG_TAG, "Could not parse offender", e);
      result_offender = null;
    }

    return result_offender;
  }

  public static OffenderInfo getOffenderInfo(final Context ctx, String id) {
    OffenderInfo result = null;
    // A null or empty id returns null without any request.
    if (id != null && id.length() != 0) {
      HttpRunner.Bean bean = new HttpRunner.Bean();
      bean.setMethod("GET");

      // The id is appended to the path as given, with no escaping.
      String url = "/offenders/getOffenderDetails/" + id;

      bean.setUrl(url);
      bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
      bean.setCookie(false);

      JSONObject resultJO = null;
      try {
        HttpRunner httpRunner = HttpRunner.newInstance(ctx);
        String rsp = httpRunner.execute(bean);
        resultJO = new JSONObject(rsp);
      } catch (IOException ioe) {
        Log.e(LOG_TAG, "Could not connect to Life360", ioe);
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Invalid response from Life360", e);
      }
      result = handleGetOffenderInfo(resultJO);
    }

    return result;
  }

  /**
   * Returns null when success is false, when Details or Offender is absent, or on any exception.
   * Otherwise the result has the offender's description plus an offence built from Details.
   */
  private static OffenderInfo handleGetOffenderInfo(JSONObject result) {

    OffenderInfo result_offenderInfo = null;
    if (result != null) {
      try {

        boolean success = result.getBoolean(RESULT_SUCCESS_KEY);

        if (success) {
          JSONObject detailsJO = result.getJSONObject(RESULT_DETAILS_KEY);
          if (detailsJO != null && !detailsJO.equals("null")) {
            JSONObject offenderJO = detailsJO.getJSONObject(RESULT_OFFENDER_KEY);
            if (offenderJO != null && !offenderJO.equals("null")) {
              result_offenderInfo = processOffenderInfo(offenderJO, true);
              Log.v(LOG_TAG, "info - " + result_offenderInfo);

              result_offenderInfo.offence = getOffence(detailsJO);

              Log.v(LOG_TAG, "offence - " + result_offenderInfo.offence);
            }
          }
        }

      } catch (Exception e) {
        result_offenderInfo = null;
      }
    }
    return result_offenderInfo;
  }

  /**
   * With isAdditional false only name and photo are filled; both calls shown pass true.
   */
  private static OffenderInfo processOffenderInfo(
    JSONObject offenderJO,
    boolean isAdditional) {

    OffenderInfo result = new OffenderInfo();

    result.fullName = getOffenderInfoString(offenderJO, "name");

    result.photoLocation = getOffenderInfoString(offenderJO, "photo");

    if (isAdditional) {

      result.age = getOffenderInfoString(offenderJO, "age");

      result.dob = getOffenderInfoString(offenderJO, "dob");

      result.eyes = getOffenderInfoString(offenderJO, "eye");

      result.gender = getOffenderInfoString(offenderJO, "sex");

      result.hair = getOffenderInfoString(offenderJO, "hair");

      result.height = getOffenderInfoString(offenderJO, "height");

      result.race = getOffenderInfoString(offenderJO, "race");

      result.weight = getOffenderInfoString(offenderJO, "weight");
    }

    return result;
  }

  /**
   * Takes the first non-empty of Street1, Street2 and Street3, or "" when all three are empty.
   */
  private static String getAddress(JSONObject offenderJO) {
    String result = getOffenderInfoString(offenderJO, "Street1");
    if (result.length() == 0) {
      result = getOffenderInfoString(offenderJO, "Street2");
      if (result.length() == 0) {
        result = getOffenderInfoString(offenderJO, "Street3");
      }
    }
    return result;
  }

  /**
   * Empty parts are skipped after the city: City "Springfield", State "" and ZipCode "12345" give
   * "Springfield, 12345", while an empty City with State "CA" gives ", CA".
   */
  private static String getCity(JSONObject offenderJO) {
    String result;
    String cityPart = getOffenderInfoString(offenderJO, "City");
    String statePart = getOffenderInfoString(offenderJO, "State");
    String zipPart = getOffenderInfoString(offenderJO, "ZipCode");
    result = cityPart;
    if (statePart.length() != 0) {
      result += ", " + statePart;
    }
    if (zipPart.length() != 0) {
      result += ", " + zipPart;
    }
    return result;
  }

  /**
   * Without OffenderCharges the fixed text is returned. Otherwise charge "X" with VictimAge "12"
   * gives "X, victim age 12", and a missing charge with age "12" gives ", victim age 12".
   */
  private static String getOffence(JSONObject detailsJO) {
    String result = "";
    JSONObject offenderCharges = null;
    try {
      offenderCharges = detailsJO.getJSONObject(RESULT_OFFENDER_CHARGES);
    } catch (JSONException e) {
    }
    if (offenderCharges != null) {
      String chargePart = getOffenderInfoString(offenderCharges, "charge");
      String agePart = getOffenderInfoString(offenderCharges, "VictimAge");
      if (chargePart != null) {
        result = chargePart;
        if (agePart.length() > 0) {
          result += ", victim age " + agePart;
        }
      }
    }
    else
    {
         result = "Any information available";
    }
    Log.v(LOG_TAG, "getOffence - " + result);
    return result;
  }

  /**
   * Any failure to read the key, or a null object, yields "", so callers can test length without
   * null checks.
   */
  private static String getOffenderInfoString(JSONObject offenderJO, String key) {
    String result = "";
    if (offenderJO != null) {
      try {
        result = offenderJO.getString(key);
      } catch (Exception e) {
      }
    }
    return result;
  }
}
