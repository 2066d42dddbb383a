/*
 * Sends form-encoded requests and authorized GETs to one fixed HTTPS API base, and returns the
 * reply body as a string or as a parsed JSONObject. The store path URL-encodes the parameter map
 * with convertToPostParams, writes it as the request body with the chosen method, and reads the
 * reply. The GET path in requestJson puts the same encoding in the query string and sends the
 * saved access token as the Authorization header. Both paths install the shared hostnameVerifier,
 * throw HttpFailException on any status other than 200, and disconnect in a finally block.
 * isOnline is a separate connectivity check that the request methods do not call.
 */
package uk.co.beldanor.lib.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;

public final class ServerFacade {

    /**
     * Also returns true while a connection is still being set up, so a true result does not mean a
     * request will get through.
     */
    public static boolean isOnline(Context pContext) {
        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // no active network yields null
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    // Accepts the certificate only if it is valid for the API domain, whatever host name was requested
    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            String mobiDomain = "dispatch.example";
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(mobiDomain, session);
        }
    };

    /**
     * The name of each constant is passed to setRequestMethod as the HTTP verb.
     */
    public enum StoreMethod {
        POST, PUT, GET
    }

    private static final String TAG = "ServerFacade";

    /**
     * A null map sends no body, because convertToPostParams returns null and storeNormal then
     * skips the write.
     */
    public static String store(StoreMethod pMethod, String pRelativePath, HashMap<String, String> pParams) throws IOException,
            HttpFailException {

        return store(pMethod, pRelativePath, convertToPostParams(pParams));
    }

    /**
     * Always sends a POST. The reply must be a JSON object or JSONException is thrown, and the
     * caller checks the success flag, for example with APIURL.isResponseSuccessful.
     */
    public static JSONObject requestJson(String path, HashMap<String, String> params) throws IOException, JSONException,
            HttpFailException {
        String response = ServerFacade.store(StoreMethod.POST, path, params);
        return new JSONObject(response);
    }

    public static JSONObject requestJson(ServerFacade.StoreMethod method, String path, HashMap<String, String> params) throws IOException, JSONException,
            HttpFailException {
        // Sets a process-wide system property rather than an option on a single connection.
        System.setProperty("http.keepAlive", "false");
        String response = null;
        if (method != StoreMethod.GET) {
            response = ServerFacade.store(method, path, params);
        } else {
            // GET carries the parameters in the query string, so {a: "x y"} gives path?a=x+y.
            // Unlike the store path, it also sends the saved access token.
            String convertedParams = convertToPostParams(params);
            response = ServerFacade.get(path + "?" + convertedParams);
        }
        return new JSONObject(response);
    }

    private static String store(StoreMethod pMethod, String pRelativePath, String pContent) throws IOException,
            HttpFailException {
        // pRelativePath is appended to the fixed base, so a path constant such as APIURL.FARE
        // becomes the base followed by private/mobileapp/quotev1.
        URL url = new URL("https://mobile.dispatch.example/api/" + pRelativePath);
        AmberLog.v(TAG, pMethod.toString() + ": " + url.toString() + " data:" + ((pContent == null) ? "<null>" : pContent));

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setHostnameVerifier(hostnameVerifier);

        return storeNormal(pMethod, pRelativePath, pContent, conn);
    }

    private static String storeNormal(StoreMethod pMethod, String pRelativePath, String pContent, HttpURLConnection conn) throws IOException, HttpFailException {
        conn.setRequestMethod(pMethod.toString());
        if (pContent != null) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Length counts bytes in the default charset, while writeBytes sends one byte per
            // char, so the two agree only for ASCII content. Values are URL-encoded to ASCII, but
            // keys are written as given.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(pContent.getBytes().length));
            conn.setRequestProperty("Content-Language", "en-US");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            try {
                // Send request
                OutputStream outputStream = conn.getOutputStream();
                DataOutputStream wr = new DataOutputStream(outputStream);
                wr.writeBytes(pContent);
                wr.flush();
                wr.close();
            } catch (Exception e) {
                System.out.println("ERROR:" + e.getStackTrace().toString());
                conn.disconnect();
                throw new IOException(e);
            }
        }
        try {
            // Any status other than 200, including other 2xx codes such as 201 or 204, becomes an
            // HttpFailException with a message such as HTTP ERROR Not Found (404).
            final int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpFailException(String.format("HTTP ERROR %s (%d)",
                        conn.getResponseMessage(), responseCode));
            }
            final String response = is2str(conn.getInputStream());
            AmberLog.v(TAG, "Response:"+response);
            return response;
        }
        finally {
            // Runs on success and on any exception, so each call releases its connection.
            conn.disconnect();
        }
    }

    private static String get(String pRelativePath) throws IOException, HttpFailException {
        return get("https://mobile.dispatch.example/api/", pRelativePath);

    }

    private static String get(String baseUrl, String pRelativePath) throws IOException, HttpFailException {
        // The access token is read from AmberApp settings on every call, so a token that changes
        // later is picked up.
        return get(baseUrl, pRelativePath, AmberApp.getSettings().getAccessToken());

    }

    private static String get(String baseUrl, String pRelativePath, String pAuthorization) throws IOException, HttpFailException {
        return request(baseUrl + pRelativePath, pAuthorization);

    }

    private static String request(String pUrl, String pAuthorization) throws IOException, HttpFailException {
        URL url = new URL(pUrl);
        // The token value is never logged: a present token prints as *** and an absent one as
        // null.
        AmberLog.v(TAG, "GET: " + url.toString() + " [Authorization: " + (pAuthorization != null ? "***" : null) + "]");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setHostnameVerifier(hostnameVerifier);

        return requestNormal(pUrl, pAuthorization, conn);

    }

    private static String requestNormal(String pUrl, String pAuthorization, HttpURLConnection conn) throws IOException, HttpFailException {
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-type", "application/json");
        // With a null token, the request goes out with no Authorization header at all rather than
        // an empty one.
        if (pAuthorization != null) {
            conn.setRequestProperty("Authorization", pAuthorization);
        }
        try {
            final int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpFailException(String.format("HTTP ERROR %s (%d)",
                        conn.getResponseMessage(), responseCode));
            }
            final String response = is2str(conn.getInputStream());
            AmberLog.v(TAG, "RESPONSE: " + response);
            return response;
        }
        finally {
            conn.disconnect();
        }
    }

    /**
     * Reads with the platform default charset and joins lines with no separator, so line breaks in
     * the body are dropped.
     */
    private static String is2str(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        rd.close();
        return sb.toString();
    }

    /**
     * Returns null for a null map and an empty string for an empty map. Otherwise it returns
     * key=value pairs joined by &, in the HashMap's iteration order, which is not specified.
     */
    private static String convertToPostParams(HashMap<String, String> pParams) {
        StringBuilder encodedParams = null;
        if (pParams == null) {
            return null;
        }
        encodedParams = new StringBuilder();
        try {
            for (String key : pParams.keySet()) {
                // Only values are encoded, and a null value becomes empty, so {name: null, note:
                // "a&b"} gives name=&note=a%26b, in either order.
                String template = key + "=" + URLEncoder.encode((pParams.get(key) != null) ? pParams.get(key) : "", "UTF-8")
                        + "&";
                encodedParams.append(template);
            }
            // Removes the & added after the last pair, and the check stops an empty map from
            // calling deleteCharAt(-1).
            if (encodedParams.length() > 0) {
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset that every Java platform must support, so this branch is not
            // expected to run.
            e.printStackTrace();
        }
        AmberLog.d(TAG, "Converted params: " + encodedParams.toString());

        return encodedParams.toString();
    }


}
