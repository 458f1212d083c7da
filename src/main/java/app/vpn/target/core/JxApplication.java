/*
 * Holds the running Application in a static field and offers static accessors over the default
 * SharedPreferences. String settings default to the empty string and the two spinner positions
 * default to 0, so reads made before any save get those values. Every write uses apply: the new
 * value shows at once in later reads in this process, while the disk write finishes in the
 * background.
 */
package app.vpn.target.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The app's Application. Its static accessors keep the user's choices in the default
 * SharedPreferences, so every screen and service reads the same values.
 */
public class JxApplication extends Application {
    private static JxApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static accessor goes through app, so they work only after this onCreate has run;
        // before that app is still null.
        app = this;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The app's versionName, or an empty string when the package cannot be read.
     */
    public static String getVersionName() {
        try {
            // Flag 0 asks only for the basic package info, which includes versionName.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String get(String key) {
        // An unset key reads as the empty string rather than null.
        return getPrefs().getString(key, "");
    }

    private static void put(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getUsername() {
        return get("username");
    }

    public static void setUsername(String username) {
        put("username", username);
    }

    public static String getPassword() {
        return get("password");
    }

    public static void setPassword(String password) {
        put("password", password);
    }

    public static String getServer() {
        return get("server");
    }

    public static void setServer(String server) {
        put("server", server);
    }

    public static String getPort() {
        return get("port");
    }

    public static void setPort(String port) {
        put("port", port);
    }

    public static String getPayload() {
        return get("payload");
    }

    public static void setPayload(String payload) {
        put("payload", payload);
    }

    public static String getSquid() {
        return get("squid");
    }

    public static void setSquid(String squid) {
        put("squid", squid);
    }

    public static String getDuration() {
        return get("duration");
    }

    public static void setDuration(String duration) {
        put("duration", duration);
    }

    public static int getSelectedServer() {
        // Returns position 0, the first spinner entry, until a position is saved.
        return getPrefs().getInt("selectedServer", 0);
    }

    public static void setSelectedServer(int position) {
        getPrefs().edit().putInt("selectedServer", position).apply();
    }

    public static int getSelectedTweak() {
        return getPrefs().getInt("selectedTweak", 0);
    }

    public static void setSelectedTweak(int position) {
        getPrefs().edit().putInt("selectedTweak", position).apply();
    }

    /**
     * True until a tweak is picked: "Direct" is the first tweak entry.
     */
    public static boolean getDirectMode() {
        return getPrefs().getBoolean("directMode", true);
    }

    public static void setDirectMode(boolean directMode) {
        getPrefs().edit().putBoolean("directMode", directMode).apply();
    }

    public static void setHttpTcpMode(boolean httpTcpMode) {
        getPrefs().edit().putBoolean("httpTcpMode", httpTcpMode).apply();
    }
}
