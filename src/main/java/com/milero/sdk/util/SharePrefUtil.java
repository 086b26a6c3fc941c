package com.milero.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.milero.sdk.cp.SdkCore;

/**
 * The SDK's preferences (file "zr_sdk"), reached through the app context that
 * SdkCore.initApp stored, so no Context is passed in.
 */
public class SharePrefUtil {
    private static final String PREFS_NAME = "zr_sdk";
    private static final String KEY_PHONE = "key_phone";
    private static final String KEY_DEAL_ID = "deal_id";

    private static SharedPreferences prefs() {
        return SdkCore.get().getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** Saves the phone number last used for a code or a binding. */
    public static void putPhone(String phone) {
        putString(KEY_PHONE, phone);
    }

    /** The stored deal (channel) id, "" when none. */
    public static String getDealId() {
        return getString(KEY_DEAL_ID, "");
    }
}
