package com.milero.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lib.platform.sdk.ZRSdk;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.util.ResourceUtil;
import com.valvoza.duobaan.aligames.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.SdkServer;

/** The account screens as a player meets them: the game started, SdkCore.login(), the pages. */
public final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /**
     * The game after initSDK, with the SDK's own singletons made new (they outlive a test in one
     * JVM) and the server stand-in's switches back to their defaults, then set as config gives
     * them (key, value, key, value...).
     */
    public static Activity startGame(Object... config) {
        SdkServer server = TestSupport.server();
        // No float ball: its endless animation would move the looper's clock on while a test waits.
        server.setConfig("show_float", 0);
        server.setConfig("quick_register", 1);
        server.setConfig("idauth", 1);
        server.setConfig("force_idauth", 0);
        server.setConfig("qq_customer", "");
        server.setIdAuthRet(0);
        for (String apitype : new String[]{"heartbeat", "enterserver", "check_under_age_action", "login"}) {
            server.clearRet(apitype);
        }
        for (int i = 0; i < config.length; i += 2) {
            server.setConfig((String) config[i], config[i + 1]);
        }
        SdkCore.instance = null;
        SdkCore.isLogStart = false;
        SdkCore.get().initApp(RuntimeEnvironment.getApplication());
        AccountManager.instance = null;
        LoginManager.instance = null;
        RealNameDialog.instance = null;
        RealNameDialog.verifiedListener = null;
        ZRSdk.get().ownAccountLogin = false;
        return TestSupport.startGame();
    }

    /** Runs SdkCore.login() and opens the UserActivity it starts. */
    public static UserActivity openLogin(Activity game) {
        SdkCore.get().login();
        return openStarted(game);
    }

    /**
     * Logs the player in from the login page that SdkCore.login() opens (a player with no saved
     * account goes there from the register page) and waits until the page closes.
     */
    public static UserActivity logIn(Activity game, String account, String password) {
        UserActivity user = openLogin(game);
        if (user.currentView != DialogPage.LoginView) {
            tap(page(user), "back_to_login");
        }
        UserBaseView login = page(user);
        type(login, "et_account", account);
        type(login, "et_password", password);
        tap(login, "btn_enter");
        TestSupport.idleUntil(user::isFinishing);
        return user;
    }

    /** Opens the UserActivity that activity started last. */
    public static UserActivity openStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    /** The page now shown. */
    @SuppressWarnings("unchecked")
    public static <T extends UserBaseView> T page(UserActivity activity) {
        return (T) activity.getOrCreateView(activity.currentView);
    }

    public static void type(UserBaseView page, String id, String text) {
        ((TextView) page.findViewByName(id)).setText(text);
    }

    /** A player's tap: taps further apart than the page's double-tap guard. */
    public static void tap(UserBaseView page, String id) {
        page.lastClickTime = 0;
        View view = page.findViewByName(id);
        view.performClick();
    }

    public static String text(UserBaseView page, String id) {
        return ((TextView) page.findViewByName(id)).getText().toString();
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

    public static void tap(Dialog dialog, String id) {
        dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id)).performClick();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** How many requests of apitype the server stand-in has had. */
    public static int sent(String apitype) {
        int n = 0;
        for (JSONObject request : TestSupport.server().requests()) {
            if (apitype.equals(request.getString("apitype"))) {
                n++;
            }
        }
        return n;
    }

    /** The last request of apitype, or null. */
    public static JSONObject lastSent(String apitype) {
        JSONObject found = null;
        for (JSONObject request : TestSupport.server().requests()) {
            if (apitype.equals(request.getString("apitype"))) {
                found = request;
            }
        }
        return found;
    }

    /** Runs the looper until the server has had one more request of apitype than before. */
    public static void awaitSent(String apitype, int before) {
        TestSupport.idleUntil(() -> sent(apitype) > before);
    }
}
