package com.valvoza.duobaan.aligames.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.milero.sdk.util.ResourceUtil;
import com.unity3d.player.UnityPlayer;
import com.valvoza.duobaan.aligames.JiuYouSDKBridge;
import com.valvoza.duobaan.aligames.JiuYouSplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import com.milero.sdk.services.GameTimeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import standin.server.SdkServer;

/**
 * The program's start. It runs the app under Robolectric with the server stand-in: the launcher
 * activity, the protocol dialog (agreed), the channel logo and the splash, then the Unity
 * activity. Then it does Unity's part: it reads bridge calls from the file named by the first
 * argument, one a line ("initSDK", "login", "pay {...}", "roleUpgrade 2", ...), calls
 * JiuYouSDKBridge for each, and prints what UnitySendMessage gets. Where a call opens the login
 * protocol page, it taps agree as the player would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("start.calls")), StandardCharsets.UTF_8);
        SdkServer.start();
        // Robolectric binds a service only to a binder it was given: hand it the heartbeat service's.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GameTimeService.class),
                Robolectric.setupService(GameTimeService.class).onBind(null));

        JiuYouSplashActivity splash = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        Dialog protocol = ShadowDialog.getLatestDialog();
        if (protocol != null && protocol.isShowing()) {
            System.out.println("start: protocol dialog, agree");
            protocol.findViewById(ResourceUtil.getId(splash, "btn_agree")).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity game = open(shadowOf(splash).getNextStartedActivity());
        System.out.println("start: " + game.getClass().getSimpleName());

        for (String line : calls) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("call: " + line);
            call(line);
            settle(game);
        }
    }

    private static void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? null : line.substring(space + 1).trim();
        if (arg == null && !hasCall(name, 0)) {
            // A bare "pay" hands the bridge an empty argument.
            arg = "";
        }
        for (Method method : JiuYouSDKBridge.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == (arg == null ? 0 : 1)) {
                if (arg == null) {
                    method.invoke(null);
                } else if (method.getParameterTypes()[0] == int.class) {
                    method.invoke(null, Integer.parseInt(arg));
                } else {
                    method.invoke(null, arg);
                }
                return;
            }
        }
        System.out.println("start: no bridge call " + name);
    }

    private static boolean hasCall(String name, int parameters) {
        for (Method method : JiuYouSDKBridge.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper while the server answers, and opens what the game starts. */
    private static void settle(Activity game) throws Exception {
        int seen = UnityPlayer.messages.size();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null) {
                Activity page = open(next);
                View agree = page.findViewById(ResourceUtil.getId(page, "btn_agree"));
                System.out.println("start: " + page.getClass().getSimpleName() + (agree != null ? ", agree" : ""));
                if (agree != null) {
                    agree.performClick();
                }
            }
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
