/*
 * Writes every line of this library under one tag. Debug lines pass a volatile flag check, so a
 * setDebug call on any thread is seen by later calls on others. Errors and exceptions are always
 * written.
 */
package com.obbedex.services.external.hex;

import android.util.Log;

/** Log helper of this library; debug lines are written only after setDebug(true). */
public final class LogUtil2 {

    private static final String TAG = "ObbedexSdk";
    private static volatile boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void logDebug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Throwable t) {
        // String.valueOf turns a null message into the text "null"; the stack trace goes with it.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
