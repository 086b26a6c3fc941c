/*
 * Unity player activity that registers itself with the bridge and forwards its lifecycle steps,
 * activity results, permission results, saved state and touches to the ZRSdk singleton. On start
 * and resume the SDK is notified after the superclass. On pause, stop and destroy it is notified
 * before the superclass. Back handling is handed to the SDK whenever it reports a quit UI.
 */
package com.valvoza.duobaan.aligames;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lib.platform.sdk.ZRSdk;
import com.unity3d.player.UnityPlayerActivity;

public class JiuYouUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here makes the bridge use this activity instead of
        // UnityPlayer.currentActivity. It does not attach the SDK; that happens on the first
        // bridge call.
        JiuYouSDKBridge.setGameActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ZRSdk.get().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZRSdk.get().onResume(this);
    }

    @Override
    protected void onPause() {
        ZRSdk.get().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        ZRSdk.get().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ZRSdk.get().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ZRSdk.get().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZRSdk.get().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZRSdk.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ZRSdk.get().onSaveInstanceState(this, outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ZRSdk.get().onDispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // When the SDK reports a quit UI, back opens the SDK's quit flow instead of the default
        // handling.
        if (ZRSdk.get().hadQuitUI()) {
            ZRSdk.get().quit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule and returns true, so the superclass never sees the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK && ZRSdk.get().hadQuitUI()) {
            ZRSdk.get().quit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
