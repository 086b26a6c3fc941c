package com.milero.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.milero.sdk.util.ResourceUtil;

/**
 * Base of the launcher screen: startSplash runs onSplashBefore, shows the splash for a moment and
 * then calls onSplashFinish once.
 */
public abstract class ZRActivity extends Activity {

    private static final int SPLASH_TIME = 1500;

    public void startSplash(Bundle bundle) {
        onSplashBefore(this, bundle);
        setContentView(ResourceUtil.getLayoutId(this, "zr_splash"));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onSplashFinish();
            }
        }, SPLASH_TIME);
    }

    public abstract void onSplashBefore(Context context, Bundle bundle);

    public abstract void onSplashFinish();
}
