package com.valvoza.duobaan.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import com.milero.sdk.services.GameTimeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.server.SdkServer;

/**
 * What the tests share: the server stand-in, the game activity after initSDK, and a wait that
 * runs the paused main looper while OkHttp's threads answer.
 */
public final class TestSupport {

    private static SdkServer server;

    private TestSupport() {
    }

    public static SdkServer server() {
        if (server == null) {
            server = SdkServer.start();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last message Unity got for this method, or null. */
    public static String unityMessage(String method) {
        String found = null;
        synchronized (UnityPlayer.messages) {
            for (String line : UnityPlayer.messages) {
                int start = line.indexOf("." + method + "(");
                if (start >= 0) {
                    found = line.substring(start + method.length() + 2, line.length() - 1);
                }
            }
        }
        return found;
    }

    /** Starts the Unity activity against the server stand-in and runs initSDK to its answer. */
    public static JiuYouUnityPlayerActivity startGame() {
        server();
        // Robolectric binds a service only to a binder it was given: hand it the heartbeat service's.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GameTimeService.class),
                Robolectric.setupService(GameTimeService.class).onBind(null));
        JiuYouUnityPlayerActivity activity = Robolectric.buildActivity(JiuYouUnityPlayerActivity.class).setup().get();
        JiuYouSDKBridge.initSDK();
        idleUntil(() -> unityMessage("OnJiuYouInitSuccess") != null || unityMessage("OnJiuYouInitFailed") != null);
        return activity;
    }
}
