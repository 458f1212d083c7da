/*
 * Writes both values into the default SharedPreferences under the FORMDATA keys in one edit. apply
 * makes them readable at once in this process and saves them in the background.
 */
package app.vpn.target;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Saves the VPN login's form data, which OpenVpnService sends when it connects and
 * ClearPasswordPreference empties.
 */
public class OpenConnectHelper {
    private final Context context;

    public OpenConnectHelper(Context context) {
        this.context = context;
    }

    public void setUserCredential(String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("FORMDATA-username", username)
                .putString("FORMDATA-password", password)
                .apply();
    }
}
