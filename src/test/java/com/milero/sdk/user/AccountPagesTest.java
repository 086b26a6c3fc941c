/*
 * Tests SdkCore.login() and UserActivity's quick register, phone register, login and find-password
 * pages, along with the saved-account list, the welcome popup and Utils' input validators. Pages
 * are driven by view name through AccountTestSupport. What the local server received is read with
 * lastSent and sent, and what the game was told is read with unityMessage. Sent password hashes
 * are checked by recomputing MD5 with SdkServer.SALT, and the login token is checked by rebuilding
 * it from the app id, app key, hash and request time.
 */
package com.milero.sdk.user;

import static com.milero.sdk.user.AccountTestSupport.logIn;
import static com.milero.sdk.user.AccountTestSupport.openLogin;
import static com.milero.sdk.user.AccountTestSupport.page;
import static com.milero.sdk.user.AccountTestSupport.startGame;
import static com.milero.sdk.user.AccountTestSupport.tap;
import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.login;
import static com.valvoza.duobaan.aligames.TestSupport.sent;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.showing;
import static com.valvoza.duobaan.aligames.TestSupport.string;
import static com.valvoza.duobaan.aligames.TestSupport.tap;
import static com.valvoza.duobaan.aligames.TestSupport.text;
import static com.valvoza.duobaan.aligames.TestSupport.toast;
import static com.valvoza.duobaan.aligames.TestSupport.type;
import static com.valvoza.duobaan.aligames.TestSupport.unityMessage;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.login.LoginSuccessPopup;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.user.view.FindPasswordView;
import com.milero.sdk.user.view.LoginView;
import com.milero.sdk.user.view.RegisterPhoneView;
import com.milero.sdk.user.view.RegisterQuickView;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import standin.server.SdkServer;

/** Jobs 9 to 13: SdkCore.login() and the login, register and password pages of UserActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    /**
     * Returns lower-case hex padded to 32 digits; BigInteger drops leading zero bytes, so a digest
     * beginning 0x0a would otherwise print as 31 digits.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Builds the expected success payload "user_id|session_id" from the server's record of the
     * user.
     */
    private static String loginAnswer(String name) {
        JSONObject user = server().user(name);
        return user.getString("user_id") + "|" + user.getString("session_id");
    }

    @Test
    public void newPlayerQuickRegistersAndIsLoggedIn() throws Exception {
        Activity game = startGame();
        // With no saved account, the login page opens on quick register.
        UserActivity user = openLogin(game);
        assertEquals(DialogPage.RegisterQuickView, user.currentView);
        RegisterQuickView page = page(user);
        String account = text(page, "et_account");
        String password = text(page, "et_password");
        // The generated account is two letters followed by five of a-z or 1-9, and the password is
        // eight digits; the message shows the value if the pattern fails.
        assertTrue(account, account.matches("[a-z]{2}[a-z1-9]{5}"));
        assertTrue(password, password.matches("\\d{8}"));

        // The agreement checkbox must be ticked, or registering only shows a toast.
        tap(page, "cb_select");
        tap(page, "btn_enter");
        idleUntil(() -> showing(CommonDialog.class) != null);

        // The password reaches the server only as md5(password + salt).
        assertEquals(md5(password + SdkServer.SALT), lastSent("register").getString("passwd"));
        assertEquals(loginAnswer(account), unityMessage("OnJiuYouLoginSuccess"));
        // The new account is saved locally together with its plain password, which a later login
        // page fills in.
        assertEquals(Arrays.asList(account), AccountManager.get().getAccounts());
        assertEquals(password, AccountManager.get().getPassword(account));

        // The offer to save a screenshot; skipping it closes the page and asks for the real name.
        CommonDialog offer = showing(CommonDialog.class);
        assertEquals(string("ppa_user_register_cutscreen_title"), offer.titleView.getText().toString());
        // The right button skips the screenshot offer.
        tap(offer, "btn_right");
        assertTrue(user.isFinishing());
        assertNotNull(showing(RealNameDialog.class));
    }

    @Test
    public void newPlayerRegistersByPhoneWithTheSmsCode() {
        // With quick_register 0 the game opens on phone registration and the quick-register link
        // is hidden.
        Activity game = startGame("quick_register", 0);
        UserActivity user = openLogin(game);
        RegisterPhoneView page = page(user);
        assertEquals(View.INVISIBLE, page.findViewByName("tv_quick_register").getVisibility());

        String phone = "13900000012";
        type(page, "et_phone", phone);
        // On this page btn_find_account_pas asks for the SMS code; once the code step is done, the
        // send button stays disabled.
        tap(page, "btn_find_account_pas");
        idleUntil(() -> page.codeVerified);
        assertFalse(page.findAccountButton.isEnabled());

        // codeFor returns the code the server issued for this phone for the "register" purpose.
        type(page, "et_verifyvode", server().codeFor(phone, "register"));
        type(page, "et_passwd", "phone,pass1");
        tap(page, "cb_select");
        tap(page, "btn_register");
        idleUntil(user::isFinishing);

        // The phone number itself becomes the account name on the server.
        assertEquals(phone, server().user(phone).getString("user_phone"));
        assertEquals(loginAnswer(phone), unityMessage("OnJiuYouLoginSuccess"));
    }

    @Test
    public void playerLogsOutAndBackInFromTheSavedAccount() {
        server().addUser("player_back", "secret11");
        Activity game = startGame();
        logIn(game, "player_back", "secret11");
        assertEquals(loginAnswer("player_back"), unityMessage("OnJiuYouLoginSuccess"));

        // The next login() signs the saved account in by itself and greets the player.
        SdkCore.get().login();
        idleUntil(() -> LoginManager.get().mLoginSuccessPopup != null);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNull(String.valueOf(started), started);
        assertEquals(loginAnswer("player_back"), unityMessage("OnJiuYouLoginSuccess"));
        LoginSuccessPopup welcome = LoginManager.get().mLoginSuccessPopup;
        assertTrue(welcome.popupWindow.isShowing());
        assertEquals("player_back", ((TextView) welcome.contentView.findViewById(welcome.getId("name"))).getText().toString());

        // Its "switch account" logs out; the next login() opens the login page filled in.
        welcome.contentView.findViewById(welcome.getId("swit")).performClick();
        assertEquals("ok", unityMessage("OnJiuYouLogoutSuccess"));
        assertTrue(AccountManager.get().isLogout());
        UserActivity again = openLogin(game);
        LoginView page = page(again);
        assertEquals("player_back", text(page, "et_account"));
        assertEquals("secret11", text(page, "et_password"));
        tap(page, "btn_enter");
        idleUntil(again::isFinishing);
        assertEquals(loginAnswer("player_back"), unityMessage("OnJiuYouLoginSuccess"));
    }

    @Test
    public void playerResetsAForgottenPasswordBySmsCode() {
        String phone = "13900000013";
        server().addUser(phone, "old_pass1");
        Activity game = startGame();
        UserActivity user = openLogin(game);
        // Quick register's back_to_login switches to LoginView, whose btn_find_account_pas then
        // opens FindPasswordView.
        tap(page(user), "back_to_login");
        tap(page(user), "btn_find_account_pas");
        FindPasswordView page = page(user);

        type(page, "et_account", phone);
        tap(page, "btn_find_account_pas");
        idleUntil(() -> page.codeSent);
        type(page, "et_verifyvode", server().codeFor(phone, "reset_passwd"));
        type(page, "et_password", "new_pass1");
        tap(page, "btn_enter");
        // A successful reset goes back to LoginView with a toast, and the new password then logs
        // in.
        idleUntil(() -> user.currentView == DialogPage.LoginView);
        assertEquals(string("ppa_user_pwd_set_sucess"), toast());

        LoginView login = page(user);
        type(login, "et_account", phone);
        type(login, "et_password", "new_pass1");
        tap(login, "btn_enter");
        idleUntil(user::isFinishing);
        assertEquals(loginAnswer(phone), unityMessage("OnJiuYouLoginSuccess"));
    }

    @Test
    public void loginPageHelpOpensTheCustomerServiceChat() {
        // qq_customer in the config makes the help entry visible and supplies the number used in
        // the chat link.
        Activity game = startGame("qq_customer", "80012345");
        UserActivity user = openLogin(game);
        tap(page(user), "back_to_login");
        LoginView page = page(user);
        assertEquals(View.VISIBLE, page.findViewByName("help").getVisibility());

        tap(page, "help");
        CommonDialog help = showing(CommonDialog.class);
        assertEquals(string("ppa_user_dialog_help_title"), help.titleView.getText().toString());
        tap(help, "btn_right");
        Intent chat = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=80012345", chat.getDataString());

        // With no app for the chat link the player is told so, and the page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(page, "help");
        tap(showing(CommonDialog.class), "btn_right");
        idle();
        assertEquals(string("ppa_announcement_dy_install_tips"), toast());
        assertFalse(user.isFinishing());
    }

    @Test
    public void harmlessMistakesShowTheirMessageAndSendNothing() throws Exception {
        Activity game = startGame();
        UserActivity user = openLogin(game);
        // The three request counts are summed now and compared at the end to prove that no mistake
        // reached the server.
        int before = sent("register") + sent("send_code") + sent("login");

        RegisterQuickView quick = page(user);
        // Entering without ticking the agreement shows a toast and reveals the protocol tip.
        tap(quick, "btn_enter");
        idle();
        assertEquals(string("ppa_user_reg_phone_error_tips"), toast());
        assertEquals(View.VISIBLE, quick.protocolTips.getVisibility());

        tap(quick, "tv_phone_register");
        RegisterPhoneView phone = page(user);
        tap(phone, "cb_select");
        tap(phone, "btn_register");
        idle();
        assertEquals(string("ppa_user_toast_warn_sms_code"), toast());
        // A seven-digit phone is refused before any code is requested.
        type(phone, "et_phone", "1390000");
        tap(phone, "btn_find_account_pas");
        assertEquals(string("ppa_util_phone_error"), toast());

        tap(phone, "back_to_login");
        LoginView login = page(user);
        type(login, "et_account", "someone");
        // An empty password is refused by the login page's own check.
        type(login, "et_password", "");
        tap(login, "btn_enter");
        assertEquals(string("ppa_util_password_empty"), toast());

        // The sleep gives any request that did slip out time to arrive before the counts are
        // compared.
        Thread.sleep(300);
        assertEquals(before, sent("register") + sent("send_code") + sent("login"));

        // Back leaves the page and tells the game the login was cancelled.
        user.onBackPressed();
        assertTrue(user.isFinishing());
        assertEquals("cancel", unityMessage("OnJiuYouLoginFailed"));
    }

    @Test
    public void validatorsToastWhyTheyRefuse() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row holds the validator, the input, and the resource name of the refusal toast, or
        // null if the input passes. For example, five digits fail as a password and six pass, ten
        // digits fail as a phone, and a 17-digit or letter-ended ID fails.
        Object[][] cases = {
                // value, accepted, toast when refused
                {"account", "", "ppa_util_account_empty"}, {"account", "ab", "ppa_util_account_error"},
                {"account", "ab-cd", "ppa_util_account_error"}, {"account", "player_01", null},
                {"password", "", "ppa_util_password_empty"}, {"password", "12 3456", "ppa_util_password_error"},
                {"password", "12345", "ppa_util_password_error"}, {"password", "123456", null},
                {"phone", "", "ppa_util_phone_empty"}, {"phone", "23900000000", "ppa_util_phone_error"},
                {"phone", "1390000000", "ppa_util_phone_error"}, {"phone", "13900000000", null},
                {"code", "", "ppa_util_verifycode_empty"}, {"code", "12a4", "ppa_util_verifycode_error"},
                {"code", "123", "ppa_util_verifycode_error"}, {"code", "123456", null},
                {"name", "", "ppa_util_realname_empty"}, {"name", "Li Lei", "ppa_util_realname_error"},
                {"name", "张", "ppa_util_realname_error"}, {"name", "张三", null},
                {"idcard", "", "ppa_util_idcard_empty"}, {"idcard", "11010519491231002", "ppa_util_idcard_error"},
                {"idcard", "1101051949123100A", "ppa_util_idcard_error"}, {"idcard", "11010519491231002X", null},
        };
        for (Object[] c : cases) {
            String value = (String) c[1];
            boolean ok;
            switch ((String) c[0]) {
                case "account": ok = Utils.checkAccount(context, value); break;
                case "password": ok = Utils.checkPassword(context, value); break;
                case "phone": ok = Utils.checkPhone(context, value); break;
                case "code": ok = Utils.checkVerifyCode(context, value); break;
                case "name": ok = Utils.checkRealName(context, value); break;
                // Any row not matched above is an ID-card case.
                default: ok = Utils.checkIdCardNum(context, value); break;
            }
            String label = c[0] + " '" + value + "'";
            // A validator must return true exactly when its row names no toast.
            assertEquals(label, c[2] == null, ok);
            if (c[2] != null) {
                // The toast is checked only on refusal; each refused row replaces the last toast,
                // so rows can't mask each other.
                assertEquals(label, string((String) c[2]), toast());
            }
        }
    }

    @Test
    public void loginSendsATokenAndAWrongPasswordGetsTheServersMessage() throws Exception {
        server().addUser("token_user", "right_pass");
        Activity game = startGame();
        UserActivity user = openLogin(game);
        tap(page(user), "back_to_login");
        LoginView page = page(user);
        type(page, "et_account", "token_user");
        type(page, "et_password", "wrong_pass");
        tap(page, "btn_enter");
        // A wrong password keeps the page open and shows the server's own message as the toast.
        idleUntil(() -> "用户名或密码错误".equals(toast()));
        assertFalse(user.isFinishing());
        assertNull(unityMessage("OnJiuYouLoginSuccess"));

        type(page, "et_password", "right_pass");
        tap(page, "btn_enter");
        idleUntil(user::isFinishing);
        JSONObject login = lastSent("login");
        String hash = md5("right_pass" + SdkServer.SALT);
        // The token is md5 of the game's app id, its app key, the password hash and the request's
        // own time field, so the server can recompute it without the password.
        assertEquals(md5("1001" + "standin_app_key" + hash + login.getString("time")), login.getString("token"));
        // The plain password appears nowhere in the login request.
        assertFalse(login.toJSONString().contains("right_pass"));
        assertEquals(loginAnswer("token_user"), unityMessage("OnJiuYouLoginSuccess"));
    }

    @Test
    public void savedAccountsAreListedNewestFirst() {
        server().addUser("older_one", "older_pass");
        server().addUser("newer_one", "newer_pass");
        Activity game = startGame();
        for (String name : new String[]{"older_one", "newer_one"}) {
            // Each user logs in once in turn; the password comes from the name, e.g. older_one
            // gives older_pass.
            login(name, name.replace("one", "pass"));
        }
        // The account logged in last is listed first.
        assertEquals(Arrays.asList("newer_one", "older_one"), AccountManager.get().getAccounts());

        // The login page's drop-down lists them in that order; picking one fills its password.
        SdkCore.get().logout();
        UserActivity user = openLogin(game);
        LoginView page = page(user);
        assertEquals("newer_one", text(page, "et_account"));
        tap(page, "iv_pulldown_icon");
        // The drop-down is added as a separate window, so it is the last view the window manager
        // holds.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(user.getWindowManager())).getViews();
        ListView list = view(windows.get(windows.size() - 1), "lv_account_list");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("older_one", list.getAdapter().getItem(1));
        // Picking row 1 fills both the account and its saved password.
        list.performItemClick(null, 1, 1);
        assertEquals("older_one", text(page, "et_account"));
        assertEquals("older_pass", text(page, "et_password"));

        // A password may hold the "|" that joins account and password in the login request's tag.
        server().addUser("piped_one", "piped|pass");
        // A "|" in the password must survive login and saving, so the stored password comes back
        // whole.
        assertEquals("piped_one", login("piped_one", "piped|pass").getUser_name());
        assertEquals("piped|pass", AccountManager.get().getPassword("piped_one"));
    }
}
