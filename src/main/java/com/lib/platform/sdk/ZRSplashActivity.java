/*
 * Splash base activity that shows the protocol dialog and, only after the user agrees, shows the
 * channel logo and then starts the splash; declining leaves the splash unstarted.
 */
package com.lib.platform.sdk;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.netease.yofun.external.Api;
import com.milero.sdk.ZRActivity;
import com.yp.platform.ProtocolListener;

public abstract class ZRSplashActivity extends ZRActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // savedInstanceState is final so the listener and the Runnable can pass it on to
        // startSplash.
        ZRSdk.get().showProtocolDialog(this, new ProtocolListener() {
            @Override
            public void onFinish(boolean agree) {
                if (!agree) {
                    return;
                }
                // The splash starts from the Runnable given to displayChannelLogo; if that call
                // throws, it starts at once, so a logo failure does not block it.
                try {
                    Api.getInstance().displayChannelLogo(ZRSplashActivity.this, 0, new Runnable() {
                        @Override
                        public void run() {
                            startSplash(savedInstanceState);
                        }
                    });
                } catch (Throwable e) {
                    startSplash(savedInstanceState);
                }
            }
        });
    }
}
