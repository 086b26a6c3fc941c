// Stand-in for the FCount analytics SDK (through its wrapper FcountTracker), which cannot be had
// here. It keeps the ready state, user id, channel, OAID, static and dynamic super properties and
// user properties, merges the super properties into each event, logs the event and keeps it so a
// test can read what this destination received.
package com.obbedex.services.external.hex;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps analytics events in memory in one process-wide instance: track merges the static super
 * properties, then the dynamic provider's, then the call's own (later keys overwrite earlier
 * ones), wraps them with user id, channel, OAID and destination name, and stores the result unless
 * reporting is off. init and destroy only flip the flag that isReady reads. The user property
 * calls edit one shared object: the once form keeps existing keys, increase adds to the current
 * number starting from 0, and append grows arrays. reset restores every field to its starting
 * value.
 */
public final class FcountTracker {

    private static final String TAG = "FcountTracker";
    private static final FcountTracker INSTANCE = new FcountTracker();

    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private volatile boolean ready;
    private boolean reportingEnabled = true;
    private String userId;
    private String channel;
    private String oaid;
    private JSONObject superProperties = new JSONObject();
    private JSONObject userProperties = new JSONObject();
    private TrackApi.SuperPropertiesProvider dynamicProvider;

    public static FcountTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ready = true;
        Log.i(TAG, "init");
    }

    public void destroy() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void logout() {
        userId = null;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setReportingEnabled(boolean enabled) {
        reportingEnabled = enabled;
    }

    public void registerDynamicSuperProperties(TrackApi.SuperPropertiesProvider provider) {
        dynamicProvider = provider;
    }

    public synchronized void registerStaticSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public synchronized void setUserProperty(JSONObject properties) {
        merge(userProperties, properties);
    }

    public synchronized void setUserPropertyOnce(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!userProperties.has(key)) {
                put(userProperties, key, properties.opt(key));
            }
        }
    }

    public synchronized void increaseUserProperty(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(userProperties, key, userProperties.optDouble(key, 0) + properties.optDouble(key));
        }
    }

    public synchronized void appendUserProperty(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray list = userProperties.optJSONArray(key);
            put(userProperties, key, (list == null ? new JSONArray() : list).put(properties.opt(key)));
        }
    }

    public synchronized void track(String eventName, JSONObject properties, TrackDestination destination) {
        if (!reportingEnabled) {
            Log.i(TAG, "reporting off, dropped " + eventName);
            return;
        }
        JSONObject all = merge(new JSONObject(), superProperties);
        if (dynamicProvider != null) {
            merge(all, dynamicProvider.getDynamicSuperProperties());
        }
        merge(all, properties);
        JSONObject event = new JSONObject();
        put(event, "event", eventName);
        put(event, "user_id", userId);
        put(event, "channel", channel);
        put(event, "oaid", oaid);
        put(event, "destination", destination.name());
        put(event, "properties", all);
        received.add(event);
        Log.i(TAG, event.toString());
    }

    /** Test access: every event received, as {"event", "user_id", "channel", "oaid", "destination", "properties"}. */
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

    /** Test access: the user properties as set so far. */
    public JSONObject userProperties() {
        return userProperties;
    }

    /** Test access: back to the state before init. */
    public synchronized void reset() {
        received.clear();
        ready = false;
        reportingEnabled = true;
        userId = null;
        channel = null;
        oaid = null;
        superProperties = new JSONObject();
        userProperties = new JSONObject();
        dynamicProvider = null;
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
