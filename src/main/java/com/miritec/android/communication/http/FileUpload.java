/*
 * Posts a member photo to the given URL as a multipart/form-data body: one text part for each
 * parameter in a request bean (the user id, then the OAuth params), then the image bytes, then the
 * closing boundary. The image comes from the stream given to the constructor or, when none was
 * given, from the content URI opened through the service's content resolver at send time. The
 * reply is read whole and parsed as JSON. A Status other than 200, or a body that does not parse,
 * ends send with an IOException.
 */
package com.miritec.android.communication.http;

import android.net.Uri;

import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a member's photo as a multipart form: the user id, the OAuth params and the image.
 */
public class FileUpload {
    private static final String LOG_TAG = "FileUpload";
    private static final String BOUNDARY = "----FamilyPhotoBoundary";

    private final String url;
    private final String userId;
    private Uri file;
    private InputStream in;

    public FileUpload(String url, Uri file, String userId) {
        this.url = url;
        this.file = file;
        this.userId = userId;
    }

    public FileUpload(String url, InputStream in, String userId) {
        this.url = url;
        this.in = in;
        this.userId = userId;
    }

    /**
     * Does the whole upload and the reply on the calling thread, blocking on the network and on
     * reading the image.
     */
    public void send(Life360Service service) throws IOException {
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.addParam("userId", userId);
        service.getOAuth().addOAuthParams(bean);
        // Only the Uri constructor leaves the stream null, so the URI is opened just here.
        if (in == null) {
            in = service.getContentResolver().openInputStream(file);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = conn.getOutputStream();
        try {
            // Each text part is the boundary line, a Content-Disposition header naming the field,
            // a blank line, then the value and CRLF; e.g. userId 42 becomes the boundary line,
            // name="userId", an empty line, then 42.
            for (NameValuePair param : bean.params) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getName()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"photo.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            // The CRLF ends the image data; the boundary followed by "--" marks the end of the
            // whole form.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } finally {
            in.close();
            out.close();
        }

        InputStream rsp = conn.getInputStream();
        // The \A delimiter makes Scanner return the entire reply as a single token.
        String body = new java.util.Scanner(rsp, "UTF-8").useDelimiter("\\A").next();
        rsp.close();
        Log.v(LOG_TAG, body);
        try {
            JSONObject result = new JSONObject(body);
            // Status and Message are fields of the JSON body, separate from the HTTP response
            // code.
            if (result.getInt("Status") != 200) {
                throw new IOException(result.getString("Message"));
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
