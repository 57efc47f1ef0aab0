/*
 * Logging helpers under one tag: log writes debug messages only while DEBUG is true, logi always
 * writes info, and logTrace adds the caller's location.
 */
package org.mivano.android.marsclock.util;

import android.util.Log;

public class L {

    public L() {
    }

    // PUBLIC STUFF

    public static final String TAG = ":smax:";

    public static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }

    public static void logTrace(String msg) {
        Throwable trace = new Throwable();
        // Element 0 is logTrace itself, so element 1 is its caller; the full trace then goes to
        // standard error.
        StackTraceElement caller = trace.getStackTrace()[1];
        log(caller.getFileName() + ":" + caller.getLineNumber() + ": " + msg);
        trace.printStackTrace();
    }

    // PRIVATE STUFF

    private static final boolean DEBUG = true;
}
