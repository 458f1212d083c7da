/*
 * Fetches a URL on a background thread and hands the JSON reply to a listener on the UI thread.
 * Callers set the URL and the listener, then call start, which passes the stored URL to
 * doInBackground. onPostExecute then parses the body and calls either the expiry callback or the
 * auth-failure callback.
 */
package app.vpn.target;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ExpireDate extends AsyncTask<String, String, String> {

    private String urlString;
    private ExpireDateListener listener;

    public void setUrl(String url) {
        this.urlString = url;
    }

    public void setExpireDateListener(ExpireDateListener listener) {
        this.listener = listener;
    }

    public void start() {
        execute(urlString);
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays null if connecting or reading throws, and onPostExecute then skips the listener
        // entirely.
        String result = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
            con.connect();
            StringBuilder data = new StringBuilder();
            char[] buff = new char[1024];
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = br.read(buff)) > 0) {
                data.append(buff, 0, n);
            }
            result = data.toString();
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String json) {
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                Json j = new Json(obj);
                // Any reply with a message field counts as an error, but only a message containing
                // the username text reaches onAuthFailed; any other message reports nothing.
                if (j.has("message")) {
                    if (j.getMessage().contains("username does not exist")) {
                        listener.onAuthFailed("Username does not exists");
                    }
                } else {
                    listener.onExpireDate(j.getExpireDate());
                }
            } catch (Exception e) {
            }
        }
        super.onPostExecute(json);
    }

    public interface ExpireDateListener {
        void onExpireDate(String expireDate);
        void onAuthFailed(String message);
    }
}
