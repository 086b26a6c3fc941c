package com.obbedex.services.external.hex;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/** Keeps the state of each open pay page, keyed by its activity. */
public final class PageManager {

    private static final PageManager INSTANCE = new PageManager();

    private final Map<Activity, PayPageInfo> pages = new WeakHashMap<>();

    public static PageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setPayPageInfo(Activity activity, PayPageInfo info) {
        pages.put(activity, info);
    }

    /** Returns null when the activity is not an open pay page. */
    public synchronized PayPageInfo getPayPageInfo(Activity activity) {
        return pages.get(activity);
    }
}
