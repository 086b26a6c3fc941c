package com.valvoza.duobaan.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import com.milero.sdk.services.GameTimeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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

    /** Runs the call and the main looper until Unity gets a message, as "obj.method(msg)". */
    public static String unityAnswer(Runnable call) {
        int before = UnityPlayer.messages.size();
        call.run();
        idleUntil(() -> UnityPlayer.messages.size() > before);
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.get(before);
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

    /**
     * Makes the bridge as new (its statics outlive a test): not initialized, no activity, the
     * default callback object, no account id, and no Unity messages.
     */
    public static void resetBridge() {
        try {
            Field initialized = JiuYouSDKBridge.class.getDeclaredField("sdkInitialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
            Field activity = JiuYouSDKBridge.class.getDeclaredField("gameActivity");
            activity.setAccessible(true);
            activity.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        JiuYouSDKBridge.setUnityCallback("GameManager");
        JiuYouSDKBridge.setAccountId("");
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /**
     * Resets the bridge, starts the Unity activity against the server stand-in and runs initSDK
     * to its answer.
     */
    public static JiuYouUnityPlayerActivity startGame() {
        resetBridge();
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
