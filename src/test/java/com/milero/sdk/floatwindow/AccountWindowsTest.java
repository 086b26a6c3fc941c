/*
 * Robolectric tests of the float menu's account windows (bind and unbind phone, password reset,
 * real-name authentication) and of the official-account popup. Each test opens a popup through
 * FloatTestSupport, works it, and then checks up to three places: the toast, the logged-in
 * UserInfo held in memory, and the test server's user record or last request. Every test calls
 * startGame first, so the float window's statics start fresh, and a new account per test keeps
 * server state apart. reopenWindow stands for the player closing the window and tapping the ball
 * again between steps.
 */
package com.milero.sdk.floatwindow;

import static com.milero.sdk.floatwindow2.FloatTestSupport.PASSWORD;
import static com.milero.sdk.floatwindow2.FloatTestSupport.bindPhone;
import static com.milero.sdk.floatwindow2.FloatTestSupport.login;
import static com.milero.sdk.floatwindow2.FloatTestSupport.menuItems;
import static com.milero.sdk.floatwindow2.FloatTestSupport.newAccount;
import static com.milero.sdk.floatwindow2.FloatTestSupport.popup;
import static com.milero.sdk.floatwindow2.FloatTestSupport.requestCode;
import static com.milero.sdk.floatwindow2.FloatTestSupport.startGame;
import static com.milero.sdk.floatwindow2.FloatTestSupport.submitPhoneWindow;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tap;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tapBall;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tapMenu;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.login;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.showing;
import static com.valvoza.duobaan.aligames.TestSupport.string;
import static com.valvoza.duobaan.aligames.TestSupport.text;
import static com.valvoza.duobaan.aligames.TestSupport.toast;
import static com.valvoza.duobaan.aligames.TestSupport.type;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatwindow2.FloatWindowManager;
import com.milero.sdk.view.dialog.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22's account windows (bind, unbind, password, real name) and job 25's WeChat popup. */
@RunWith(RobolectricTestRunner.class)
public class AccountWindowsTest {

    /**
     * A valid 11-digit phone, unlike the "123" the refusal test types to trigger the format error.
     */
    private static final String PHONE = "13812345678";

    /** The player closes the float window and taps the ball again. */
    private static void reopenWindow() {
        // Dismissing the static popupWindow directly plays the player's close; tapBall then opens
        // a new window.
        FloatWindowManager.popupWindow.dismiss();
        tapBall();
    }

    @Test
    public void playerBindsAPhoneWithTheServersCodeThenUnbindsIt() {
        startGame();
        String name = newAccount();
        UserInfo user = login(name);
        tapBall();

        // bindPhone waits until the in-memory account shows is_bindphone 1, so the toast and both
        // copies of the phone can be checked straight away.
        bindPhone(PHONE);
        assertEquals(string("ppa_floatvie_bind_success"), toast());
        assertEquals(PHONE, user.getUser_phone());
        assertEquals(PHONE, server().user(name).getString("user_phone"));
        // The code request carries the account name, not only the phone.
        assertEquals(name, lastSent("send_code").getString("name"));
        // A successful bind closes the bind popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        reopenWindow();
        submitPhoneWindow("ppa_floatview_icon_unbind", PHONE, "unbind_phone");
        // Unbinding needs its own code for the same phone, of the unbind_phone type. Afterwards
        // the phone is the empty string, not null, both locally and on the server.
        idleUntil(() -> user.getIs_bindphone() == 0);
        assertEquals(string("ppa_floatview_unbing_success"), toast());
        assertEquals("", user.getUser_phone());
        assertEquals("", server().user(name).getString("user_phone"));
    }

    @Test
    public void bindingRefusesWithoutACodeOrWithAWrongOne() {
        startGame();
        UserInfo user = login(newAccount());
        tapBall();
        tapMenu("ppa_floatview_icon_bind");
        View window = popup();
        // The request count taken here lets the test show that neither a malformed phone nor a
        // submit without a code reaches the server.
        int sent = server().requests().size();

        type(window, "et_phone", "123");
        tap(window, "codebutton");
        assertEquals(string("ppa_util_phone_error"), toast());
        tap(window, "btn_enter");
        assertEquals(string("ppa_floatvie_no_send_verify_code"), toast());
        assertEquals(sent, server().requests().size());

        type(window, "et_phone", PHONE);
        String code = requestCode(window, "codebutton", PHONE, "bind_phone");
        // Any code other than the real one is wrong; typing 111111 when the real code happens to
        // be 000000 keeps the typed value from matching by chance.
        type(window, "et_verifyvode", code.equals("000000") ? "111111" : "000000");
        tap(window, "btn_enter");
        // The wrong-code toast is the server's own message text rather than a string resource, and
        // the account stays unbound.
        idleUntil(() -> "验证码错误".equals(toast()));
        assertEquals(0, user.getIs_bindphone());
    }

    @Test
    public void windowsClosedBeforeTheServerAnswersStillTakeTheAnswer() {
        startGame();
        UserInfo user = login(newAccount());
        tapBall();

        tapMenu("ppa_floatview_icon_bind");
        View window = popup();
        type(window, "et_phone", "13812340000");
        type(window, "et_verifyvode", requestCode(window, "codebutton", "13812340000", "bind_phone"));
        // performClick without idle only starts the request, and close then dismisses the window
        // before the answer is handled; the answer must still update the account and show the
        // success toast.
        view(window, "btn_enter").performClick();
        tap(window, "close");
        idleUntil(() -> user.getIs_bindphone() == 1);
        assertEquals(string("ppa_floatvie_bind_success"), toast());

        reopenWindow();
        tapMenu("ppa_floatview_icon_realname");
        window = popup();
        type(window, "et_realname", "张三");
        type(window, "et_idcard", "11010119900101123X");
        view(window, "btn_confirm").performClick();
        tap(window, "close");
        idleUntil(() -> user.getIs_idauth() == 1);
        assertEquals(string("ppa_floatview_auth_success"), toast());
    }

    @Test
    public void playerResetsThePasswordWithTheBoundPhone() {
        startGame();
        String name = newAccount();
        login(name);
        tapBall();
        bindPhone(PHONE);
        reopenWindow();

        tapMenu("ppa_floatview_icon_pwd");
        View window = popup();
        // The stored phone, masked.
        assertEquals("138****5678", text(window, "phone"));
        // The code is requested for the phone already bound to the account, under reset_passwd,
        // and no phone is typed into this window.
        String code = requestCode(window, "codebutton", PHONE, "reset_passwd");
        type(window, "et_password", "newpass99");
        type(window, "et_verifyvode", code);
        tap(window, "btn_enter");
        idleUntil(() -> string("ppa_floatvie_pwd_success").equals(toast()));

        // After logout, login with the old password returns null and the new password logs the
        // same name in, which shows the change reached the server.
        SdkCore.get().logout();
        assertNull(login(name, PASSWORD));
        assertEquals(name, login(name, "newpass99").getUser_name());
    }

    @Test
    public void playerPassesTheRealName() {
        startGame();
        String name = newAccount();
        UserInfo user = login(name);
        tapBall();

        tapMenu("ppa_floatview_icon_realname");
        View window = popup();
        type(window, "et_realname", "张三");
        type(window, "et_idcard", "11010119900101123X");
        tap(window, "btn_confirm");
        idleUntil(() -> user.getIs_idauth() == 1);
        assertEquals(string("ppa_floatview_auth_success"), toast());
        assertEquals(1, server().user(name).getIntValue("is_idauth"));
        // The real-name window sends an id_auth_v2 request that carries the typed name.
        assertEquals("张三", lastSent("id_auth_v2").getString("real_name"));

        reopenWindow();
        // Once authenticated, the window's auth view is hidden with INVISIBLE, so it keeps its
        // space, and the real-name item drops out of the menu.
        assertEquals(View.INVISIBLE, view(FloatWindowManager.popupWindow.getContentView(), "auth").getVisibility());
        assertFalse(menuItems().contains("ppa_floatview_icon_realname"));
    }

    @Test
    public void wechatPopupCopiesTheOfficialAccountNameAndOpensWeChat() throws Exception {
        Activity game = startGame();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // No name configured: the default one.
        WxGzhHelper.showGzhPopup(game);
        assertEquals(string("ppa_default_gzh_name"), text(popup(), "text2"));
        tap(popup(), "close");

        // Putting the name into the app info's local config changes the next popup with no server
        // call.
        SdkCore.get().getAppInfo().getConfig().put("wx_gzh_name", "GameNews");
        WxGzhHelper.showGzhPopup(game);
        View popup = popup();
        assertEquals("GameNews", text(popup, "text2"));
        tap(popup, "btn_copy");
        assertEquals("GameNews", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Registering this component with a MAIN/LAUNCHER filter lets the dialog's launch intent
        // resolve to it in Robolectric's package manager.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        CommonDialog open = showing(CommonDialog.class);
        assertEquals(string("ppa_floatview_dialog_copy_title"), open.titleView.getText().toString());
        // The left button closes the dialog and starts the registered launcher activity.
        open.leftButton.performClick();
        assertFalse(open.isShowing());
        assertEquals(wechat, shadowOf(game).getNextStartedActivity().getComponent());
    }
}
