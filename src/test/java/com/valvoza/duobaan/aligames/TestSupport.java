package com.valvoza.duobaan.aligames;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.services.GameTimeService;
import com.milero.sdk.util.ResourceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.SdkServer;

/**
 * What the tests share: the server stand-in, the game activity after initSDK, a wait that runs
 * the paused main looper while OkHttp's threads answer, and the lookups of views, dialogs, toasts
 * and requests the test classes make.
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
            idle();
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

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper as the given seconds pass. */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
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

    /**
     * Makes the SDK's own singletons new (they outlive a test in one JVM): SdkCore on the app,
     * AccountManager and LoginManager.
     */
    public static void resetSdk() {
        SdkCore.instance = null;
        SdkCore.isLogStart = false;
        SdkCore.get().initApp(RuntimeEnvironment.getApplication());
        AccountManager.instance = null;
        LoginManager.instance = null;
    }

    /**
     * Logs the account in through LoginManager on the game activity, as the login page does, and
     * waits for the answer; returns the logged-in user (null when the login failed).
     */
    public static UserInfo login(String name, String password) {
        boolean[] done = {false};
        LoginManager.get().doLogin(SdkCore.get().getGameActivity(), name, password, ok -> done[0] = true);
        idleUntil(() -> done[0]);
        return AccountManager.get().getUser();
    }

    /** Waits until the activity has started another, checks its class and sets that one up. */
    public static <T extends Activity> T openStarted(Activity activity, Class<T> type) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the call with System.exit stopped; returns the status it exited with, or fails when it did not exit. */
    public static int exitStatus(Runnable call) {
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            call.run();
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            return status[0];
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** The resource id of that name in the app package. */
    public static int id(String name) {
        return ResourceUtil.getId(RuntimeEnvironment.getApplication(), name);
    }

    public static String string(String name) {
        return ResourceUtil.getString(RuntimeEnvironment.getApplication(), name);
    }

    public static <T extends View> T view(View root, String id) {
        return root.findViewById(id(id));
    }

    public static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(id(id));
    }

    public static <T extends View> T view(Dialog dialog, String id) {
        return dialog.findViewById(id(id));
    }

    public static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    public static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    public static void type(View root, String id, String text) {
        ((TextView) view(root, id)).setText(text);
    }

    public static void tap(Dialog dialog, String id) {
        view(dialog, id).performClick();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last shown dialog of the class that is still showing, or null. */
    public static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    /** The requests the server stand-in has had from its request number `from` on with that value under key. */
    private static List<JSONObject> requestsWith(String key, String value, int from) {
        List<JSONObject> all = server().requests();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : all.subList(from, all.size())) {
            if (value.equals(request.getString(key))) {
                found.add(request);
            }
        }
        return found;
    }

    /** The last request from the stand-in's request number `from` on with that value under key, or null. */
    public static JSONObject lastRequestWith(String key, String value, int from) {
        List<JSONObject> found = requestsWith(key, value, from);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** How many requests of apitype the server stand-in has had from its request number `from` on. */
    public static int sent(String apitype, int from) {
        return requestsWith("apitype", apitype, from).size();
    }

    public static int sent(String apitype) {
        return sent(apitype, 0);
    }

    /** The last request of apitype from the stand-in's request number `from` on, or null. */
    public static JSONObject lastSent(String apitype, int from) {
        return lastRequestWith("apitype", apitype, from);
    }

    public static JSONObject lastSent(String apitype) {
        return lastSent(apitype, 0);
    }
}
