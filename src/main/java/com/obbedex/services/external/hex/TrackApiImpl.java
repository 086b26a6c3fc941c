/*
 * Dispatches each tracking call either to an optional interceptor TrackApi or to the built-in
 * SensorTracker and FcountTracker singletons. Every method reads the volatile interceptor once
 * into a local, so one call goes wholly to one side even if the field changes meanwhile. Calls
 * that take a TrackDestination treat null as V3_BOTH and choose the sensor side, the fcount side
 * or both. Calls without a destination go to one fixed tracker. Each tracker call is wrapped in
 * runSafely, so when one tracker fails, the call to the other tracker that follows still runs.
 */
package com.obbedex.services.external.hex;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Forwards tracking calls to the interceptor when one is set, otherwise to the
 * sensor and fcount trackers. Exceptions thrown by each call are caught and logged.
 */
public final class TrackApiImpl extends TrackApi {

    private static final String TAG = "TrackApiImpl";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile TrackApiImpl instance;

    /**
     * Both tracker singletons are fetched once, when the single instance is constructed.
     */
    private final SensorTracker sensorTracker = SensorTracker.getInstance();
    private final FcountTracker fcountTracker = FcountTracker.getInstance();

    /**
     * When non-null, this receives every call in place of the built-in trackers.
     */
    private volatile TrackApi interceptor;

    private TrackApiImpl() {}

    public static TrackApiImpl getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (TrackApiImpl.class) {
                if (instance == null) {
                    instance = new TrackApiImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Catches any Throwable, including Errors, and logs the label with the message and stack
     * trace; the caller then carries on as if the call returned normally.
     */
    private static void runSafely(Runnable task, String label) {
        try {
            task.run();
        } catch (Throwable t) {
            Log.e(TAG, label + " threw: " + t.getMessage(), t);
        }
    }

    @Override
    public void destroy() {
        TrackApi i = interceptor;
        if (i != null) {
            // Without an interceptor, only the fcount tracker gets a destroy call.
            runSafely(i::destroy, "interceptor.destroy");
        } else {
            runSafely(fcountTracker::destroy, "fcount.destroy");
        }
    }


    @Override
    public void init(Context context) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.init(context), "interceptor.init");
            return;
        }
        // Sensor starts first with its fixed server address, then fcount is initialised. Because
        // each runs separately, a failure starting the sensor does not stop fcount from
        // initialising.
        runSafely(() -> sensorTracker.start(
                context, "https://track-api.example/sa?project=production"), "sensor.start");
        runSafely(() -> fcountTracker.init(context), "fcount.init");
    }

    @Override
    public void showUpWebView(Context context, WebView webView, boolean changeUA) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.showUpWebView(context, webView, changeUA), "interceptor.showUpWebView");
        } else {
            runSafely(() -> sensorTracker.showUpWebView(context, webView, changeUA), "sensor.showUpWebView");
        }
    }

    @Override
    public void registerDynamicSuperProperties(SuperPropertiesProvider provider, TrackDestination destination) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.registerDynamicSuperProperties(provider, destination), "interceptor.registerDynamicSuperProperties");
            return;
        }
        // A null destination means both trackers. This default is applied after the interceptor
        // check, so the interceptor receives the destination unchanged.
        TrackDestination target = destination == null ? TrackDestination.V3_BOTH : destination;
        if (target == TrackDestination.V1_SENSOR_ONLY || target == TrackDestination.V3_BOTH) {
            // The sensor side gets a wrapper that logs any exception from the caller's provider
            // and returns null instead. The fcount side gets the provider itself, and a null
            // provider is passed as null.
            DynamicProperties adapter =
                    provider == null ? null : () -> {
                        try {
                            return provider.getDynamicSuperProperties();
                        } catch (Throwable cbErr) {
                            Log.e(TAG, "dynamic callback failed (sensor side): " + cbErr.getMessage(), cbErr);
                            return null;
                        }
                    };
            runSafely(() -> sensorTracker.registerDynamicSuperProperties(adapter), "sensor.registerDynamicSuperProperties");
        }
        if (target == TrackDestination.V2_FCOUNT_ONLY || target == TrackDestination.V3_BOTH) {
            runSafely(() -> fcountTracker.registerDynamicSuperProperties(provider), "fcount.registerDynamicSuperProperties");
        }
    }

    @Override
    public void setUserId(String openId, TrackDestination destination) {
        // The default is resolved before the interceptor check here, so an interceptor receives
        // V3_BOTH rather than null.
        TrackDestination target = destination == null ? TrackDestination.V3_BOTH : destination;
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.setUserId(openId, target), "interceptor.setUserId");
            return;
        }
        if (target == TrackDestination.V1_SENSOR_ONLY || target == TrackDestination.V3_BOTH) {
            // On the sensor side, the user id is set through login.
            runSafely(() -> sensorTracker.login(openId), "sensor.login");
        }
        if (target == TrackDestination.V2_FCOUNT_ONLY || target == TrackDestination.V3_BOTH) {
            runSafely(() -> fcountTracker.setUserId(openId), "fcount.setUserId");
        }
    }

    @Override
    public void track(String eventName, JSONObject payload, TrackDestination destination) {
        TrackDestination target = destination == null ? TrackDestination.V3_BOTH : destination;
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.track(eventName, payload, target), "interceptor.track");
            return;
        }
        switch (target) {
            case V1_SENSOR_ONLY:
                runSafely(() -> sensorTracker.track(eventName, payload), "sensor.track[V1]");
                return;
            case V2_FCOUNT_ONLY:
                // V2 events are sent only once fcount reports ready. Otherwise they are logged as
                // dropped and not kept for later.
                if (fcountTracker.isReady()) {
                    runSafely(() ->
                            fcountTracker.track(eventName, payload, TrackDestination.V2_FCOUNT_ONLY), "fcount.track[V2]");
                } else {
                    Log.w(TAG, "V2 event dropped (fcount not ready): " + eventName);
                }
                return;
            // The default branch also covers any other enum value. The sensor always gets the
            // event, and fcount gets it only when ready, with no log if it is skipped.
            case V3_BOTH:
            default:
                runSafely(() -> sensorTracker.track(eventName, payload), "sensor.track[V3]");
                if (fcountTracker.isReady()) {
                    runSafely(() ->
                            fcountTracker.track(eventName, payload, TrackDestination.V3_BOTH), "fcount.track[V3]");
                }
        }
    }

    @Override
    public void appendUserProperty(JSONObject data) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.appendUserProperty(data), "interceptor.appendUserProperty");
            return;
        }
        // User-property, reporting, channel and OAID calls have only an fcount path, so the sensor
        // tracker never receives them.
        runSafely(() -> fcountTracker.appendUserProperty(data), "fcount.appendUserProperty");
    }

    @Override
    public void registerStaticSuperProperties(JSONObject data, TrackDestination destination) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.registerStaticSuperProperties(data, destination), "interceptor.registerStaticSuperProperties");
            return;
        }
        // As with the dynamic variant, the null default is applied only after the interceptor
        // check.
        TrackDestination target = destination == null ? TrackDestination.V3_BOTH : destination;
        if (target == TrackDestination.V1_SENSOR_ONLY || target == TrackDestination.V3_BOTH) {
            runSafely(() -> sensorTracker.registerSuperProperties(data), "sensor.registerSuperProperties");
        }
        if (target == TrackDestination.V2_FCOUNT_ONLY || target == TrackDestination.V3_BOTH) {
            runSafely(() -> fcountTracker.registerStaticSuperProperties(data), "fcount.registerStaticSuperProperties");
        }
    }

    @Override
    public void setReportingEnabled(boolean enabled) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.setReportingEnabled(enabled), "interceptor.setReportingEnabled");
            return;
        }
        runSafely(() -> fcountTracker.setReportingEnabled(enabled), "fcount.setReportingEnabled");
    }

    @Override
    public void logout() {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(i::logout, "interceptor.logout");
            return;
        }
        // Both trackers log out, sensor first, and a failure in one still lets the other run.
        runSafely(sensorTracker::logout, "sensor.logout");
        runSafely(fcountTracker::logout, "fcount.logout");
    }

    @Override
    public void trackFragmentAppViewScreen(Context context) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.trackFragmentAppViewScreen(context), "interceptor.trackFragmentAppViewScreen");
        } else {
            // Screen-view and timer calls go only to the sensor tracker.
            runSafely(() -> sensorTracker.trackFragmentAppViewScreen(context), "sensor.trackFragmentAppViewScreen");
        }
    }

    @Override
    public void setChannel(String channel) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.setChannel(channel), "interceptor.setChannel");
            return;
        }
        runSafely(() -> fcountTracker.setChannel(channel), "fcount.setChannel");
    }

    @Override
    public void trackTimerEnd(String eventName, JSONObject properties) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.trackTimerEnd(eventName, properties), "interceptor.trackTimerEnd");
            return;
        }
        // This overload passes the properties along; the single-argument overload below ends the
        // timer without them.
        runSafely(() -> sensorTracker.trackTimerEnd(eventName, properties), "sensor.trackTimerEnd");
    }

    @Override
    public void increaseUserProperty(JSONObject data) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.increaseUserProperty(data), "interceptor.increaseUserProperty");
            return;
        }
        runSafely(() -> fcountTracker.increaseUserProperty(data), "fcount.increaseUserProperty");
    }

    @Override
    public void setOaid(String oaid) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.setOaid(oaid), "interceptor.setOaid");
            return;
        }
        runSafely(() -> fcountTracker.setOaid(oaid), "fcount.setOaid");
    }

    @Override
    public void setUserProperty(JSONObject data) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.setUserProperty(data), "interceptor.setUserProperty");
            return;
        }
        runSafely(() -> fcountTracker.setUserProperty(data), "fcount.setUserProperty");
    }

    @Override
    public void trackTimerEnd(String eventName) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.trackTimerEnd(eventName), "interceptor.trackTimerEnd");
            return;
        }
        runSafely(() -> sensorTracker.trackTimerEnd(eventName), "sensor.trackTimerEnd");
    }

    @Override
    public void setUserPropertyOnce(JSONObject data) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.setUserPropertyOnce(data), "interceptor.setUserPropertyOnce");
            return;
        }
        runSafely(() -> fcountTracker.setUserPropertyOnce(data), "fcount.setUserPropertyOnce");
    }

    @Override
    public void trackTimerStart(String eventName) {
        TrackApi i = interceptor;
        if (i != null) {
            runSafely(() -> i.trackTimerStart(eventName), "interceptor.trackTimerStart");
            return;
        }
        runSafely(() -> sensorTracker.trackTimerStart(eventName), "sensor.trackTimerStart");
    }

}
