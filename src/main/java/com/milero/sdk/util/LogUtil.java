package com.milero.sdk.util;

import android.util.Log;

import com.milero.sdk.config.Constants;

/**
 * SDK log, under the tag Constants.TAG.
 */
public class LogUtil {

    public static void d(String msg) {
        Log.d(Constants.TAG, "" + msg);
    }

    public static void e(String msg) {
        Log.e(Constants.TAG, "" + msg);
    }

    public static void e(Throwable t) {
        Log.e(Constants.TAG, "" + t, t);
    }

    /**
     * Each "{}" in fmt takes the next argument, e.g. i("Wait for {}", 3) logs "Wait for 3".
     */
    public static void i(String fmt, Object... args) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int at = fmt.indexOf("{}", start);
            if (at < 0) {
                break;
            }
            sb.append(fmt, start, at).append(arg);
            start = at + 2;
        }
        sb.append(fmt.substring(start));
        Log.i(Constants.TAG, sb.toString());
    }

    /**
     * Debug log prefixed with the caller's file and line, e.g. "(UserActivity.java:150) finish!!!".
     */
    public static void dwithLine(String msg) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(Constants.TAG, "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + msg);
    }
}
