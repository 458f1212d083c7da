/*
 * Chains to the default handler captured at construction, so the usual crash handling still
 * follows the logged trace.
 */
package app.vpn.target.core;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception's stack trace, then hands it on to the handler that was the default
 * before this one.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The tag is the activity's simple class name, so traces can be filtered by screen.
        Log.e(activity.getClass().getSimpleName(), Log.getStackTraceString(ex));
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
