package com.obbedex.services.external.hex;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/** The SDK's own event log, a third channel next to the two trackers. */
public final class EventReporter {

    private static final String TAG = "EventReporter";

    public static void report(String event, Map<String, Object> params) {
        Log.i(TAG, event + " " + new JSONObject(params));
    }
}
