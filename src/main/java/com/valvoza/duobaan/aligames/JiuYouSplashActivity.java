/*
 * Splash screen built on ZRSplashActivity that does nothing before the splash. When the splash
 * finishes, it opens the Unity player activity and finishes itself, so back navigation does not
 * return to it.
 */
package com.valvoza.duobaan.aligames;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lib.platform.sdk.ZRSplashActivity;

public class JiuYouSplashActivity extends ZRSplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSplashBefore(Context context, Bundle bundle) {
    }

    @Override
    public void onSplashFinish() {
        Intent intent = new Intent(this, JiuYouUnityPlayerActivity.class);
        startActivity(intent);
        finish();
    }
}
