package adrt;

import android.content.Context;

/**
 * Stand-in for the IDE's log-cat reader hook, which is not present here. It does nothing.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
