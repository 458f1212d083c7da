/*
 * Performs a blocking HTTP GET, so it must run off the main thread. Utils.read collects the body
 * as UTF-8 text and closes the stream.
 */
package app.vpn.target.core;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler {
    private static final String TAG = "HttpHandler";

    /**
     * The body of a GET on the URL, or null when the request or the read fails.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // getInputStream throws for error statuses such as 404, and the catch turns that into
            // null.
            return Utils.read(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            return null;
        }
    }
}
