package com.obbedex.services.external.hex;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The analytics contract every backend implements. A null destination means V3_BOTH.
 */
public abstract class TrackApi {

    /** Supplies super properties that are read again for each event. */
    public interface SuperPropertiesProvider {
        JSONObject getDynamicSuperProperties();
    }

    public abstract void destroy();

    public abstract void init(Context context);

    public abstract void showUpWebView(Context context, WebView webView, boolean changeUA);

    public abstract void registerDynamicSuperProperties(SuperPropertiesProvider provider, TrackDestination destination);

    public abstract void setUserId(String openId, TrackDestination destination);

    public abstract void track(String eventName, JSONObject payload, TrackDestination destination);

    public abstract void appendUserProperty(JSONObject data);

    public abstract void registerStaticSuperProperties(JSONObject data, TrackDestination destination);

    public abstract void setReportingEnabled(boolean enabled);

    public abstract void logout();

    public abstract void trackFragmentAppViewScreen(Context context);

    public abstract void setChannel(String channel);

    public abstract void trackTimerEnd(String eventName, JSONObject properties);

    public abstract void increaseUserProperty(JSONObject data);

    public abstract void setOaid(String oaid);

    public abstract void setUserProperty(JSONObject data);

    public abstract void trackTimerEnd(String eventName);

    public abstract void setUserPropertyOnce(JSONObject data);

    public abstract void trackTimerStart(String eventName);

    /** Turns the library's debug log on or off. */
    public void setLogEnabled(boolean enabled) {
        LogUtil2.setDebug(enabled);
    }

    /** Starts tracking the screens shown in the given activity. */
    public void startTracking(Activity activity) {
        trackFragmentAppViewScreen(activity);
    }
}
