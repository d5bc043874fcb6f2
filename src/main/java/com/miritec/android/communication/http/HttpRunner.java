/*
 * Sends GET or POST requests over HTTPS to the one server host named in URLs and returns the
 * response body as a string. newInstance builds the client: an https-only scheme registry,
 * HTTP/1.1 UTF-8 params with 20-second connect and read timeouts, and a thread-safe connection
 * manager. Callers fill a Bean with a method, a path relative to that host and name/value params,
 * then pass it to execute. For GET the params go into the query string and for POST into a
 * URL-encoded form body. The fields rsp, httppost and entity hold the latest call's state, and
 * abortHttpPostSession acts on that last POST.
 */
package com.miritec.android.communication.http;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.miritec.android.data.Settings;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Class representing an HTTP context for use in sending and receiving HTTP
 * messages.
 */
public class HttpRunner extends DefaultHttpClient {
    private static final String LOG_TAG = "HttpRunner";

    private String rsp;
    /**
     * Every request goes to this host, port and scheme, so Bean urls are paths such as
     * URLs.URL_LOGIN rather than full URLs.
     */
    private final HttpHost target = new HttpHost(URLs.HOST, URLs.PORT, URLs.PROTOCOL);
    private HttpPost httppost = null;
    private HttpRequest httpMethod = null;
    private HttpEntity entity = null;
    private Bean bean;

    /**
     * Private so that instances come from newInstance, with its registry and params.
     */
    private HttpRunner(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    public static HttpRunner newInstance(Context context) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        SSLSocketFactory sf;
        try {
            // The handshake timeout is 20*1000 = 20000 ms, and the session cache lets later
            // connections resume TLS sessions.
            sf = SSLCertificateSocketFactory.getHttpSocketFactory(20*1000, new SSLSessionCache(context));
        } catch (NoClassDefFoundError e) {
            // fall back where SSLCertificateSocketFactory is unavailable
            sf = SSLSocketFactory.getSocketFactory();
        }

        // The registry holds only https, so the target scheme must be https, as URLs.PROTOCOL is.
        supportedSchemes.register(new Scheme("https", sf, URLs.PORT));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        HttpParams hparams = new BasicHttpParams();
        {
            HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(hparams, HTTP.UTF_8);
            // With Expect: 100-continue, a POST sends its headers and waits for the server's
            // go-ahead before sending the body.
            HttpProtocolParams.setUseExpectContinue(hparams, true);
            HttpProtocolParams.setUserAgent(hparams, Settings.user_agent);

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(hparams, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(hparams, timeoutSocket);
        }
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(hparams, supportedSchemes);

        return new HttpRunner(ccm, hparams);
    }

    /**
     * Meant to be called from another thread to end the latest POST while execute is blocked on
     * it; does nothing before any POST.
     */
    public void abortHttpPostSession() {
        if (httppost != null) {
            httppost.abort();
        }
    }

    /**
     * Picks GET or POST by a case-sensitive match on the bean's method string and returns the body
     * the response handler gives back.
     */
    public String execute(Bean tBean) throws IOException {
        bean = tBean;
        Log.v("request", bean.getUrl());

        try {
            if ("GET".equals(bean.getMethod())) {
                // setParams changes the bean's url in place, e.g. "/x" with params a=1 and b="y z"
                // becomes "/x?a=1&b=y+z".
                if (bean.params.size() > 0) {
                    bean.setParams();
                }
                httpMethod = new BasicHttpRequest(bean.getMethod(), bean.getUrl(),
                        HttpVersion.HTTP_1_1);

                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, an IOException, for status codes of 300 and above.
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                rsp = execute(target, httpMethod, responseHandler);
            } else if ("POST".equals(bean.getMethod())) {
                httppost = new HttpPost(bean.getUrl());

                if (bean.params.size() > 0) {
                    entity = new UrlEncodedFormEntity(bean.params, HTTP.UTF_8);
                }
                httppost.setEntity(entity);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // The relative url in the request is sent to the target host given here.
                rsp = execute(target, httppost, responseHandler);
            }
        } catch(IllegalStateException e) {
            // Turns the exception into an IOException with the original as cause, so callers catch
            // one type.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }

        Log.v("request", bean.getUrl() + ": " + rsp);
        return rsp;
    }

    /**
     * Describes one request, with a method, a url path and params. params is public and is read
     * both for the query string and for the form body.
     */
    public static class Bean {
        private String method = "";
        private String url = "";
        String body = "";
        private boolean ignoreCookie = false;
        /**
         * Header values grouped by header name, in the order they were added.
         */
        private Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
        public List<NameValuePair> params = new ArrayList<NameValuePair>();

        public void addHeader(String key, String value) {
            // The first value for a key creates its list, and later values for the same key are
            // appended to it.
            ArrayList<String> valuesList = headers.get(key);
            if (valuesList == null) {
                valuesList = new ArrayList<String>();
            }
            valuesList.add(value);
            headers.put(key, valuesList);
        }

        public void addParam(String key, String value) {
            params.add(new BasicNameValuePair(key, value));
        }

        @Override
        public String toString() {
            return "{method=" + getMethod() + ",url=" + getUrl() + ",headers=" + headers
                    + ",parameters=" + params + "}";
        }

        public void setCookie(boolean ignoreCookie) {
            this.ignoreCookie = ignoreCookie;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getMethod() {
            return method;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Appends rather than replaces, so it is called once after all params are added, e.g. "/a"
         * with k=v becomes "/a?k=v".
         */
        public void setParams() {
            url += "?" + URLEncodedUtils.format(params, HTTP.UTF_8);
        }

        public String getUrl() {
            return url;
        }
    }

}
