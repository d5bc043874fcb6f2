/*
 * Runs a local search through a web search service around a map viewport and turns the JSON reply
 * into PublicOffice objects. makeLocalSearch downloads the reply; parseSearchResponse checks the
 * status and descends into responseData.results; parseArray builds one office for each usable
 * result. A network, encoding or parse failure, a missing field or a non-200 status gives an empty
 * or shorter list rather than a checked exception.
 */
package com.miritec.android.ui.map;

import android.location.Location;

import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicOfficeOverlayHelper {
    
    private final static String LOG_TAG = "PublicOfficeOverlayHelper";    

    /**
     * Sends the centre as sll, the span as sspn and the URL-encoded search text as q; for example,
     * a centre of 37.5, -122.1 becomes sll=37.5,-122.1. The body is read line by line into one
     * string, and line breaks are dropped, which the JSON does not need. Any URL, encoding or I/O
     * failure is swallowed and leaves the builder empty.
     */
    public static ArrayList<PublicOffice> makeLocalSearch(String searchString, float centerLat, float centerLon,
            float spanLat, float spanLon) {
        StringBuilder responseBuilder = new StringBuilder();
        try {
            String encodedSearch = URLEncoder.encode(searchString, "UTF-8");
            URL url = new URL(
                "http://ajax.googleapis.com/ajax/services/search/local?v=1.0&sll="+centerLat+","+centerLon+"&sspn="+spanLat+","+spanLon
                    +"&q="+encodedSearch+"&key=YOUR_API_KEY"
                );
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()), 8192);
            String inputLine;
            while ((inputLine = in.readLine()) != null)
                responseBuilder.append(inputLine);
            in.close();
        } catch (MalformedURLException e) {
            // nothing to do
        } catch (UnsupportedEncodingException e) {
            // nothing to do
        } catch (IOException ioex) {
            // nothing to do
        }
        
        // An empty body means nothing usable came back, so parsing is skipped.
        if (responseBuilder.toString().length() == 0) {
            return new ArrayList<PublicOffice>();
        }
        JSONObject publicOfficesJSON = null;
        try {
            // If parsing fails, publicOfficesJSON stays null and parseSearchResponse returns an
            // empty list.
            publicOfficesJSON = new JSONObject(responseBuilder.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not parse search result", e);
        }
        return parseSearchResponse(publicOfficesJSON);
    }
    
    private static ArrayList<PublicOffice> parseSearchResponse(JSONObject parseObject) {
        ArrayList<PublicOffice> ret = new ArrayList<PublicOffice>();
        if (parseObject == null)
            return ret;
        
        // code = -1 if no valid code could be extracted
        int responseStatus = -1;
        try {
            responseStatus = parseObject.getInt("responseStatus");
        } catch (JSONException e) {
            
        }
        
        if (responseStatus != 200) {
            // something went wrong, do nothing
            return ret;
        }
        
        JSONObject responseData = null;
        try {
            // A missing or non-object responseData leaves this null and ends in an empty list.
            responseData = parseObject.getJSONObject("responseData");
        } catch (JSONException e) {
            
        }
        
        if (responseData == null) {
            return ret;
        }
        
        JSONArray array = null;
        
        try {
            // A missing or non-array results field leaves this null and ends in an empty list.
            array = responseData.getJSONArray("results");
        } catch (JSONException e) {
            // nothing to do
        }

        if (array == null) {
            return ret;
        }
        
        ret = parseArray(array);
        return ret;
    }
    
    /**
     * Builds one PublicOffice for each result. A JSONException inside a result skips only that
     * result, for example a missing lat, lng, titleNoFormatting, addressLines, city, region or
     * phoneNumbers field, or a field of the wrong type. The list can therefore be shorter than the
     * array.
     */
    private static ArrayList<PublicOffice> parseArray(JSONArray array) {
        ArrayList<PublicOffice> ret = new ArrayList<PublicOffice>();
        
        for (int i = 0; i < array.length(); i++) {
        	
            try {
                JSONObject obj = array.getJSONObject(i);
                if (obj == null)
                    continue;
                
                // getDouble also accepts coordinates sent as numeric strings.
                double lat = obj.getDouble("lat");
                double lon = obj.getDouble("lng");
                
                // The provider name only labels the Location; it carries just the coordinates
                // parsed above.
                Location loc = new Location("passive");
                loc.setLatitude(lat);
                loc.setLongitude(lon);
                
                PublicOffice data = new PublicOffice(obj.getString("titleNoFormatting"), loc);
                data.title = obj.getString("titleNoFormatting"); // title
                JSONArray addresses = obj.getJSONArray("addressLines"); // address lines
                // Only the first two address lines are used; a missing line stays an empty string.
                String address1 = "", address2 = "";
                if (addresses != null) {
                    if (addresses.length() >= 1) {
                        address1 = addresses.optString(0);
                    }
                    if (addresses.length() >= 2) {
                        address2 = addresses.optString(1);
                    }
                }
                data.setAddress(address1, address2);
                
                data.city = obj.getString("city"); // city
                data.state = obj.getString("region"); // region
                // Reset before the loop so that an empty phoneNumbers array yields an empty phone.
                data.phone = ""; // phone number
                JSONArray phones = obj.getJSONArray("phoneNumbers");
                if (phones != null) {
                    // Keeps the first non-empty number, so ["", "555"] gives "555"; if no number
                    // is non-empty, phone keeps the last value read.
                    for (int j = 0; j < phones.length(); j++) {
                        JSONObject pobj = phones.getJSONObject(j);
                        if (pobj != null) {
                            data.phone = pobj.getString("number");
                            if (data.phone != null && data.phone.length() > 0)
                                break;
                        }
                    }
                }
                
                ret.add(data);
            } catch (JSONException e) {
                continue;
            }
        }
        return ret;
    }
}
