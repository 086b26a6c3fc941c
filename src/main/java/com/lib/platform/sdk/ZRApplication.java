/*
 * Application entry that passes attach and create to the channel Api after the base class has run,
 * then initializes the ZRSdk singleton once the channel's application setup is done.
 */
package com.lib.platform.sdk;

import android.content.Context;

import com.netease.yofun.external.Api;
import com.milero.sdk.ZRApp;

public class ZRApplication extends ZRApp {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Api.getInstance().applicationAttach(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Api.getInstance().applicationCreate(this);
        ZRSdk.get().initApp(this);
    }
}
