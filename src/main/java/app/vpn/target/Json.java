/*
 * Wraps a parsed JSONObject. The getters throw JSONException when their key is missing, so callers
 * can check with has first.
 */
package app.vpn.target;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the account server's answer.
 */
public class Json {
    private final JSONObject obj;

    public Json(JSONObject obj) {
        this.obj = obj;
    }

    public boolean has(String key) {
        return obj.has(key);
    }

    public String getMessage() throws JSONException {
        return obj.getString("message");
    }

    public String getExpireDate() throws JSONException {
        return obj.getString("expire_date");
    }
}
