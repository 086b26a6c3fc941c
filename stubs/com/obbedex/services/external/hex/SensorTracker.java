// Stand-in for the sensor analytics SDK (Sensors Analytics, through its wrapper SensorTracker),
// which is not on the class path. It keeps the login id, static and dynamic super properties and
// event timers, merges them into each event, logs the event and keeps it so a test can read what
// this destination received.
package com.obbedex.services.external.hex;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SensorTracker {

    private static final String TAG = "SensorTracker";
    private static final SensorTracker INSTANCE = new SensorTracker();

    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Map<String, Long> timers = new ConcurrentHashMap<>();
    private JSONObject superProperties = new JSONObject();
    private DynamicProperties dynamicProperties;
    private String loginId;
    private WebView webView;

    public static SensorTracker getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String serverUrl) {
        Log.i(TAG, "start, server " + serverUrl);
    }

    public void showUpWebView(Context context, WebView webView, boolean changeUA) {
        this.webView = webView;
        Log.i(TAG, "web view bound, changeUA=" + changeUA);
    }

    public void registerDynamicSuperProperties(DynamicProperties dynamicProperties) {
        this.dynamicProperties = dynamicProperties;
    }

    public void login(String loginId) {
        this.loginId = loginId;
    }

    public void logout() {
        this.loginId = null;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    /** Sends a page view for the screen shown in this context. */
    public void trackFragmentAppViewScreen(Context context) {
        track("$AppViewScreen", put(new JSONObject(), "$screen_name", context.getClass().getName()));
    }

    public void trackTimerStart(String eventName) {
        timers.put(eventName, SystemClock.elapsedRealtime());
    }

    public void trackTimerEnd(String eventName) {
        trackTimerEnd(eventName, null);
    }

    /** Sends the event with event_duration in seconds when its timer was started. */
    public void trackTimerEnd(String eventName, JSONObject properties) {
        Long start = timers.remove(eventName);
        JSONObject all = merge(new JSONObject(), properties);
        if (start != null) {
            put(all, "event_duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        }
        track(eventName, all);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject all = merge(new JSONObject(), superProperties);
        if (dynamicProperties != null) {
            merge(all, dynamicProperties.getDynamicSuperProperties());
        }
        merge(all, properties);
        JSONObject event = put(put(put(new JSONObject(), "event", eventName), "login_id", loginId), "properties", all);
        received.add(event);
        Log.i(TAG, event.toString());
    }

    /** Test access: every event received, as {"event", "login_id", "properties"}. */
    public List<JSONObject> received() {
        return received;
    }

    /** Test access: the properties of the last event of this name, or null. */
    public JSONObject last(String eventName) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).optString("event").equals(eventName)) {
                return received.get(i).optJSONObject("properties");
            }
        }
        return null;
    }

    /** Test access: the web view bound last. */
    public WebView webView() {
        return webView;
    }

    /** Test access: back to the state before start. */
    public synchronized void reset() {
        received.clear();
        timers.clear();
        superProperties = new JSONObject();
        dynamicProperties = null;
        loginId = null;
        webView = null;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) {
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(into, key, from.opt(key));
            }
        }
        return into;
    }

    private static JSONObject put(JSONObject into, String key, Object value) {
        try {
            return into.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
