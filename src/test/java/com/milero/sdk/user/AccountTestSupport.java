package com.milero.sdk.user;

import android.app.Activity;

import com.lib.platform.sdk.ZRSdk;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.valvoza.duobaan.aligames.TestSupport;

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
        TestSupport.resetSdk();
        RealNameDialog.instance = null;
        RealNameDialog.verifiedListener = null;
        ZRSdk.get().ownAccountLogin = false;
        return TestSupport.startGame();
    }

    /** Runs SdkCore.login() and opens the UserActivity it starts. */
    public static UserActivity openLogin(Activity game) {
        SdkCore.get().login();
        return TestSupport.openStarted(game, UserActivity.class);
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
        TestSupport.type(login, "et_account", account);
        TestSupport.type(login, "et_password", password);
        tap(login, "btn_enter");
        TestSupport.idleUntil(user::isFinishing);
        return user;
    }

    /** The page now shown. */
    @SuppressWarnings("unchecked")
    public static <T extends UserBaseView> T page(UserActivity activity) {
        return (T) activity.getOrCreateView(activity.currentView);
    }

    /** A player's tap: taps further apart than the page's double-tap guard. */
    public static void tap(UserBaseView page, String id) {
        page.lastClickTime = 0;
        TestSupport.view(page, id).performClick();
    }
}
