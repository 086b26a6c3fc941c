/*
 * Application class that only runs ZRApplication's startup and adds nothing of its own.
 */
package com.valvoza.duobaan.aligames;

import com.lib.platform.sdk.ZRApplication;

public class JiuYouApplication extends ZRApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
