/*
 * Robolectric tests run the SDK's pay flow against an HTTP server reached through
 * TestSupport.server(). SdkCore.pay runs its checks and opens PayActivity over the game. From
 * there an order is opened and completed either on PayWebViewActivity or through the
 * platform-currency password dialog. setUp configures the server, starts the game, logs a new user
 * in, enters a role, and records how many requests already exist so that lastSent and sent look
 * only at this test's requests. Orders kept by OrderManager are confirmed by pay_check calls that
 * tests reach by advancing time with idle(seconds). Exits and successes reach the game as messages
 * read with unityMessage.
 */
package com.milero.sdk.pay;

import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.login;
import static com.valvoza.duobaan.aligames.TestSupport.openStarted;
import static com.valvoza.duobaan.aligames.TestSupport.sent;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.string;
import static com.valvoza.duobaan.aligames.TestSupport.tap;
import static com.valvoza.duobaan.aligames.TestSupport.text;
import static com.valvoza.duobaan.aligames.TestSupport.toast;
import static com.valvoza.duobaan.aligames.TestSupport.unityMessage;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.milero.sdk.bean.CouponInfo;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.db.OrderManager;
import com.milero.sdk.dialog.AntiAddictionDialog;
import com.milero.sdk.dialog.LoadingDialog;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.manager.CouponManager;
import com.milero.sdk.util.MD5;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.PayPasswdDialog;
import com.milero.sdk.view.popview.PopView;
import com.valvoza.duobaan.aligames.JiuYouSDKBridge;
import com.valvoza.duobaan.aligames.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Gives each test a new user name (payer1, payer2, …), so no two tests in a run share an
     * account.
     */
    private static int users = 0;
    private static int before; // the stand-in's requests made before this test
    private Activity game;
    private String name;
    private String uid;

    @Before
    public void setUp() {
        // show_float 0 keeps the ball away and idauth 0 skips real name at login.
        // jrtt_report_limit 1 lets any order of 1 or more be kept for pay_check, and wx_pay_refer
        // becomes the Referer sent with the pay page.
        server().setConfig("show_float", 0);
        server().setConfig("idauth", 0);
        server().setConfig("use_jrtt", 0);
        server().setConfig("jrtt_report_limit", 1);
        server().setConfig("wx_pay_refer", "http://shop.example");
        // Taken before the game starts, so this test's start and login requests count and earlier
        // tests' requests are skipped.
        before = server().requests().size();
        game = TestSupport.startGame();
        name = "payer" + (++users);
        uid = server().addUser(name, "secret1");
        assertEquals(name, login(name, "secret1").getUser_name());
        // The role is set asynchronously from this JSON, so the test waits for it; payinfo later
        // reads it.
        JiuYouSDKBridge.enterGame("{\"roleId\":\"r7\",\"roleName\":\"Hero\",\"roleLevel\":3,\"serverId\":\"s1\",\"serverName\":\"One\"}");
        idleUntil(() -> SdkCore.get().getRole() != null);
    }

    // ---- helpers ----

    private static Payinfo payinfo(String cpOrderId, float amount) {
        // Copies the entered role's ids and names into the order, so the role and server checks
        // pass unless a test blanks one.
        RoleInfo role = SdkCore.get().getRole();
        Payinfo p = new Payinfo();
        p.setCpOrderId(cpOrderId);
        p.setAmount(amount);
        p.setProductId("gem60");
        p.setProductName("60 gems");
        p.setRoleId(role.getRoleId());
        p.setRoleName(role.getRoleName());
        p.setRoleLevel(role.getRoleLevel());
        p.setServerId(role.getServerId());
        p.setServerName(role.getServerName());
        p.setExtend("x=1");
        return p;
    }

    /** SdkCore.pay up to the pay screen it opens over the game. */
    private PayActivity openPayScreen(Payinfo p) {
        // pay runs its checks and first requests; openStarted then returns the PayActivity started
        // from the game.
        SdkCore.get().pay(p);
        return openStarted(game, PayActivity.class);
    }

    private static PopView pop(Activity a, String tag) {
        // PopViews are added as direct children of the decor view and found by tag. null means the
        // pop is closed.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (tag.equals(decor.getChildAt(i).getTag())) {
                return (PopView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the coupon picker over the pay screen; returns its grid. */
    private static GridView openCouponPicker(PayActivity pay) {
        // idle(1) lets the picker pop appear before its grid is looked up.
        view(pay, "more_coupon").performClick();
        idle(1);
        return view(pop(pay, "MoreCouponView"), "grid");
    }

    /** Taps the picker's grid item at pos. */
    private static void pick(GridView grid, int pos) {
        // The item is built with a null convert view, and pos is passed as both position and id.
        View item = grid.getAdapter().getView(pos, null, grid);
        grid.performItemClick(item, pos, pos);
        idle(1);
    }

    private static String fetch(String url) throws Exception {
        // try-with-resources closes the stream. The body is decoded as UTF-8 so tests can search
        // the page text.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * True if any message under the tag starts with the given prefix.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts messages exactly equal to msg across all tags. Tests use it to count pay_check
     * retries, logged as "retry".
     */
    private static long logs(String msg) {
        return ShadowLog.getLogs().stream().filter(item -> msg.equals(item.msg)).count();
    }

    /** Opens the Alipay order and returns the pay page the pay screen starts. */
    private static PayWebViewActivity payByAlipay(PayActivity pay) {
        // Opening this order sends pay_type 5, and the pay screen then starts the page.
        view(pay, "ll_ali_pay").performClick();
        return openStarted(pay, PayWebViewActivity.class);
    }

    // ---- the job ----

    @Test
    public void playerPaysSixYuanWithACouponGetsTheQrCodeAndClosingTellsTheGameCancel() throws Exception {
        long inAWeek = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
        // Coupon 31 needs 5 and takes 2 off, within reach of 6 yuan. Coupon 32 needs 10, so 6 yuan
        // does not reach it.
        server().addCoupon(uid, 31, 5, 2, inAWeek);
        server().addCoupon(uid, 32, 10, 3, inAWeek);

        PayActivity pay = openPayScreen(payinfo("cp-six", 6f));
        // Both the checkindulege and the user_coupon_list requests are made by the time the pay
        // screen is open.
        assertNotNull(lastSent("checkindulege", before));
        assertEquals(uid, lastSent("user_coupon_list", before).getString("user_id"));
        assertEquals("60 gems", text(pay, "tv_product_name"));
        assertEquals("¥6.00", text(pay, "tv_rmb_price"));
        // layout3, the coupon row, shows because the user has coupons. layout4, the
        // platform-currency row, is hidden.
        assertEquals(View.VISIBLE, view(pay, "layout3").getVisibility());
        assertEquals(View.GONE, view(pay, "layout4").getVisibility());

        // The picker lists the usable coupon first; the one 6 yuan doesn't reach says so.
        GridView grid = openCouponPicker(pay);
        assertEquals(2, grid.getAdapter().getCount());
        // Usable coupons list first, so index 1 is coupon 32. Picking it toasts and leaves
        // couponId at 0.
        pick(grid, 1);
        assertEquals(string("ppa_toast_no_choose"), toast());
        assertEquals(0, pay.couponId);
        // Picking a usable coupon applies it and closes the picker.
        pick(grid, 0);
        assertEquals(31, pay.couponId);
        assertNull(pop(pay, "MoreCouponView"));
        LinearLayout box = view(pay, "coupon_box");
        assertEquals("满5减2", text(box.getChildAt(0), "text"));

        PayWebViewActivity page = payByAlipay(pay);
        JSONObject open = lastSent("open", before);
        // The order sends the coupon id as a string, along with the role from setUp.
        assertEquals("5", open.getString("pay_type"));
        assertEquals("31", open.getString("user_coupon_id"));
        assertEquals("r7", open.getString("role_id"));
        // The pay screen finishes once the page is started.
        assertTrue(pay.isFinishing());

        // The page loads the order's pay_url with the configured Referer; its Alipay link finds
        // no Alipay app here, so the link is shown as a QR code.
        String payUrl = shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(payUrl.startsWith(server().url() + "/pay/"));
        assertEquals("http://shop.example", shadowOf(page.webView).getLastAdditionalHttpHeaders().get("Referer"));
        // The page's alert() is answered, so its script goes on.
        boolean[] answered = {false};
        // The receiver sets the flag when the result is confirmed. onJsAlert returning true means
        // the page's alert was handled, and the flag shows it was answered.
        JsResult alert = new JsResult(result -> answered[0] = true);
        assertTrue(shadowOf(page.webView).getWebChromeClient().onJsAlert(page.webView, payUrl, "请完成支付", alert));
        assertTrue(answered[0]);
        String html = fetch(payUrl);
        // 6 − 2 = 4.0 is charged.
        assertTrue(html.contains("pay 4.0"));
        Matcher link = Pattern.compile("href=\"(alipays://[^\"]+)\"").matcher(html);
        assertTrue(link.find());
        // With checkActivities(true), starting an intent nothing resolves throws, so the alipays
        // link cannot be opened and the page shows a QR pop instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link.group(1));
        idle(1);
        ImageView qr = view(pop(page, "QrCodePopView"), "image");
        // The QR bitmap's pixels go through ZXing's binarizer and QRCodeReader, and decoding must
        // give back exactly the link.
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
        assertEquals(link.group(1), new QRCodeReader().decode(scanned).getText());

        // Close finishes the page and sends the game the cp order id as a user exit.
        view(page, "close").performClick();
        assertTrue(page.isFinishing());
        assertEquals("cp-six", unityMessage("OnJiuYouPayUserExit"));

        // Paid later: the pay_check a minute after the order reports it with the money charged.
        server().markPaid("cp-six");
        // idle(60) reaches the pay_check a minute after the order, and idleUntil waits for its
        // asynchronous reply.
        idle(60);
        idleUntil(() -> "cp-six".equals(unityMessage("OnJiuYouPayOrderSuccess")));
        assertEquals("cp-six", lastSent("pay_check", before).getString("game_order_id"));
        // The report logged under MutilSdk has payType alipay and money 4.0, the amount after the
        // coupon, not 6.
        assertTrue(logged("MutilSdk", "payReport PayReportInfo{producType='gift', productId='gem60', productName='60 gems', payType='alipay', money=4.0"));
        // A confirmed order is removed from OrderManager.
        assertNull(OrderManager.get().getCurrent());
    }

    // ---- the rules ----

    @Test
    public void payStopsAtTheRoleServerRealNameAndUnderAgeChecks() {
        Payinfo noRole = payinfo("cp-norole", 6f);
        // A blank role id stops pay, just as the blank server id below does.
        noRole.setRoleId("");
        SdkCore.get().pay(noRole);
        Payinfo noServer = payinfo("cp-noserver", 6f);
        noServer.setServerId("");
        SdkCore.get().pay(noServer);
        idle(1);
        // Each invalid order shows a toast and no screen, two in all; the last one is about the
        // server id.
        assertEquals("请在Payinfo设置服务器id", toast());
        assertEquals(2, ShadowToast.shownToastCount());

        // Real name asked before paying (idauth_on_pay) for a player who has none.
        SdkCore.get().getAppInfoConfig().put("idauth_on_pay", 1);
        SdkCore.get().pay(payinfo("cp-noname", 6f));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        SdkCore.get().getAppInfoConfig().put("idauth_on_pay", 0);
        ShadowDialog.getLatestDialog().dismiss();
        // No checkindulege request was sent, so the real-name check comes before the under-age
        // check.
        assertNull(lastSent("checkindulege", before));

        // The server answers checkindulege with -4001 and this message. The finally block clears
        // it so later tests get normal answers.
        server().setRet("checkindulege", -4001, "未成年人不能充值");
        try {
            SdkCore.get().pay(payinfo("cp-young", 6f));
            // A LoadingDialog shows during the request, so the wait goes on until a different
            // dialog is showing.
            idleUntil(() -> lastSent("checkindulege", before) != null && ShadowDialog.getLatestDialog().isShowing()
                    && !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
            Dialog anti = ShadowDialog.getLatestDialog();
            assertTrue(anti instanceof AntiAddictionDialog);
            assertEquals("未成年人不能充值", text(anti, "content"));
            // The flow stops before the coupon list and before any pay screen.
            assertNull(lastSent("user_coupon_list", before));
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            server().clearRet("checkindulege");
        }
    }

    @Test
    public void pickerListsUsableCouponsFirstEachByConditionLargestFirst() {
        long later = System.currentTimeMillis() / 1000 + 3600;
        // Thresholds: 41 needs 3, 42 needs 50, 45 needs 5, 43 needs 5, 44 needs 20. At 6 yuan,
        // only 41, 43 and 45 are usable.
        server().addCoupon(uid, 41, 3, 1, later);
        server().addCoupon(uid, 42, 50, 5, later);
        server().addCoupon(uid, 45, 5, 1, later);
        server().addCoupon(uid, 43, 5, 2, later);
        server().addCoupon(uid, 44, 20, 4, later);

        PayActivity pay = openPayScreen(payinfo("cp-sort", 6f));
        GridView grid = openCouponPicker(pay);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CouponInfo c = (CouponInfo) grid.getAdapter().getItem(i);
            shown.append(c.getId()).append(c.isSelect() ? "+ " : "- ");
        }
        // Equal conditions keep ascending ids; the manager's own list is by condition alone.
        assertEquals("43+ 45+ 41+ 42- 44- ", shown.toString());
        // By condition alone the manager holds 42 (50) first and 41 (3) last, at index 4.
        assertEquals(42, CouponManager.get().getCouponInfos().get(0).getId());
        assertEquals(41, CouponManager.get().getCouponInfos().get(4).getId());

        // Closing without a pick removes the pop and leaves couponId at 0.
        view(pop(pay, "MoreCouponView"), "close").performClick();
        idle(1);
        assertNull(pop(pay, "MoreCouponView"));
        assertEquals(0, pay.couponId);
    }

    @Test
    public void discountLowersThePriceAndGoesWithTheOrderOnlyWithoutACoupon() throws Exception {
        // A balance of 1000 and a discount of 80. Logging in again loads the new values, so 6 ×
        // 0.8 = ¥4.80 is shown.
        server().setWallet(uid, 1000, 80);
        login(name, "secret1");
        server().addCoupon(uid, 51, 5, 2, System.currentTimeMillis() / 1000 + 3600);

        PayActivity pay = openPayScreen(payinfo("cp-disc", 6f));
        assertEquals("折后价 ¥4.80", text(pay, "tv_rmb_price"));
        // With a discount the platform-currency row is not offered, whatever the balance.
        assertEquals(View.GONE, view(pay, "layout4").getVisibility());

        // A coupon takes the discount's place; tapping the applied coupon gives it back.
        pick(openCouponPicker(pay), 0);
        // The coupon replaces the discount, so the full ¥6.00 shows again.
        assertEquals("¥6.00", text(pay, "tv_rmb_price"));
        ((LinearLayout) view(pay, "coupon_box")).getChildAt(0).performClick();
        // Tapping the applied coupon in coupon_box gives it back, and the discounted price
        // returns.
        assertEquals(0, pay.couponId);
        assertEquals("折后价 ¥4.80", text(pay, "tv_rmb_price"));

        // WeChat: the order carries the discount; its pay_url goes to the WeChat app.
        view(pay, "ll_wechat_pay").performClick();
        // The WeChat intent is started only after the open reply comes back, hence the wait.
        idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent wechat = shadowOf(pay).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getPackage());
        JSONObject open = lastSent("open", before);
        // The order sends pay_type 6, discount 80, order_type 4 and coupon 0, and the page charges
        // 4.8.
        assertEquals("6", open.getString("pay_type"));
        assertEquals("80", open.getString("discount"));
        assertEquals("4", open.getString("order_type"));
        assertEquals("0", open.getString("user_coupon_id"));
        assertTrue(fetch(wechat.getDataString()).contains("pay 4.8"));

        // With the coupon chosen the discount is left out of the order.
        PayActivity again = openPayScreen(payinfo("cp-disc2", 6f));
        // This second order has coupon 51 applied, so it opens with the coupon and no discount
        // keys.
        pick(openCouponPicker(again), 0);
        PayWebViewActivity page = payByAlipay(again);
        open = lastSent("open", before);
        assertEquals("51", open.getString("user_coupon_id"));
        assertFalse(open.containsKey("discount"));
        assertFalse(open.containsKey("order_type"));
        // 6 − 2 = 4.0, with no discount applied on top.
        assertTrue(fetch(shadowOf(page.webView).getLastLoadedUrl()).contains("pay 4.0"));
    }

    @Test
    public void platformCurrencyPaysWithThePasswordWhenTheBalanceCoversTheAmount() {
        // No discount is set, so the platform-currency row is offered with the balance shown.
        server().setWallet(uid, 500, 0);
        login(name, "secret1");
        PayActivity poor = openPayScreen(payinfo("cp-coin1", 6f));
        assertEquals(View.VISIBLE, view(poor, "layout4").getVisibility());
        assertEquals("平台币余额：500", text(poor, "currence"));
        // A balance of 500 does not cover 6 yuan (the 1000 below drops by 600), so a failure
        // dialog shows and btn_left closes it.
        view(poor, "yppay").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string("ppa_pay_fail_dialog_title"), ((CommonDialog) dialog).titleView.getText().toString());
        tap(dialog, "btn_left");
        assertFalse(dialog.isShowing());

        server().setWallet(uid, 1000, 0);
        // Logging in again loads the new balance.
        login(name, "secret1");
        PayActivity pay = openPayScreen(payinfo("cp-coin2", 6f));
        view(pay, "yppay").performClick();
        PayPasswdDialog passwd = (PayPasswdDialog) ShadowDialog.getLatestDialog();
        passwd.passwdEdit.setText("wrong1");
        tap(passwd, "btn_ok");
        idleUntil(() -> "密码错误".equals(toast()));
        // A wrong password shows an error toast and keeps the dialog open.
        assertTrue(passwd.isShowing());

        passwd.passwdEdit.setText("secret1");
        tap(passwd, "btn_ok");
        idleUntil(() -> !passwd.isShowing());
        JSONObject open = lastSent("open", before);
        assertEquals("1", open.getString("pay_type"));
        // The password is sent as the MD5 of the password plus the server's SALT. The balance
        // drops from 1000 to 400.
        assertEquals(MD5.md5sum("secret1" + SdkServer.SALT), open.getString("user_passwd"));
        assertEquals(400, server().user(uid).getIntValue("platform_currency"));
        CommonDialog done = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals(string("ppa_pay_dialog_title"), done.titleView.getText().toString());
        // On the success dialog, btn_left finishes the pay screen.
        tap(done, "btn_left");
        assertTrue(pay.isFinishing());
    }

    @Test
    public void leavingEitherPayPageTellsTheGameCancel() {
        PayActivity pay = openPayScreen(payinfo("cp-quit", 6f));
        assertEquals(View.GONE, view(pay, "layout3").getVisibility()); // no coupons, no coupon row

        // Back asks first; "continue" keeps the page and tells the game nothing.
        pay.onBackPressed();
        // btn_left means continue: the screen stays, and no exit message is sent.
        tap(ShadowDialog.getLatestDialog(), "btn_left");
        assertFalse(pay.isFinishing());
        assertNull(unityMessage("OnJiuYouPayUserExit"));
        view(pay, "iv_close").performClick();
        // btn_right leaves the screen and sends the exit message with the cp order id.
        tap(ShadowDialog.getLatestDialog(), "btn_right");
        assertTrue(pay.isFinishing());
        assertEquals("cp-quit", unityMessage("OnJiuYouPayUserExit"));

        // On the pay page Back walks the page history first, then leaves with the cancel.
        Intent intent = PayWebViewActivity.createIntent(game, server().url() + "/pay/none", "t");
        // The exit message takes this order id from the intent.
        intent.putExtra("cpOrderId", "cp-back");
        PayWebViewActivity page = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
        // Two history entries let the page go back. The first Back is taken by onKeyDown as one
        // goBack, and onBackPressed then finishes with the cancel.
        shadowOf(page.webView).pushEntryToHistory(server().url() + "/pay/none");
        shadowOf(page.webView).pushEntryToHistory(server().url() + "/pay/next"); // the page went on
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals("cp-back", unityMessage("OnJiuYouPayUserExit"));
    }

    /** A device whose WebView cannot be made. */
    @Implements(WebView.class)
    public static class ShadowMissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            // Every WebView built under this shadow throws from its constructor.
            throw new AndroidRuntimeException("No WebView installed");
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void withoutAWebViewThePayPageSaysSoAndStillLeavesWithTheCancel() {
        Intent intent = PayWebViewActivity.createIntent(game, server().url() + "/pay/none", "t");
        intent.putExtra("cpOrderId", "cp-noweb");
        PayWebViewActivity page = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
        // The page catches the failure, leaves webView null and toasts, yet close still finishes
        // with the cancel.
        assertNull(page.webView);
        assertEquals("webview init fail", toast());
        view(page, "close").performClick();
        assertTrue(page.isFinishing());
        assertEquals("cp-noweb", unityMessage("OnJiuYouPayUserExit"));
    }

    @Test
    public void onlyOrdersReachingTheReportLimitAreKeptForPayCheck() {
        // With the limit at 10, 9.99 is not kept and exactly 10 is, so an order at the limit
        // counts.
        SdkCore.get().getAppInfoConfig().put("jrtt_report_limit", 10);
        payByAlipay(openPayScreen(payinfo("cp-small", 9.99f)));
        assertNull(OrderManager.get().getCurrent());

        payByAlipay(openPayScreen(payinfo("cp-ten", 10f)));
        OrderManager.ReportInfo kept = OrderManager.get().getCurrent();
        assertEquals("cp-ten", kept.getOrderId());
        assertEquals(10f, kept.getMoney(), 0);
        assertEquals("alipay", kept.getPayType());
        // One pay_check goes out a minute later, and only one.
        idle(60);
        idleUntil(() -> lastSent("pay_check", before) != null);
        assertEquals(1, sent("pay_check", before));
        assertEquals("cp-ten", lastSent("pay_check", before).getString("game_order_id"));
    }

    @Test
    public void payCheckRetriesAnUnpaidOrderAfter60And60And240SecondsAndDropsAnUnknownOne() {
        // The order stays unpaid, so each check logs "retry".
        payByAlipay(openPayScreen(payinfo("cp-late", 6f)));
        int checks = 0;
        // These waits put checks at 60, 120, 180 and 420 seconds. Each round first checks that
        // nothing is sent one second early.
        for (int wait : new int[]{60, 60, 60, 240}) {
            idle(wait - 1);
            assertEquals(checks, sent("pay_check", before));
            idle(1);
            // Copied into an effectively final local so the lambda can read it.
            int n = ++checks;
            idleUntil(() -> logs("retry") == n);
        }
        // The next try comes 9 minutes later, and finds the order paid.
        server().markPaid("cp-late");
        // The fifth check, at 420 + 540 = 960 seconds, finds the order paid.
        idle(540);
        idleUntil(() -> "cp-late".equals(unityMessage("OnJiuYouPayOrderSuccess")));
        assertEquals(5, sent("pay_check", before));
        assertNull(OrderManager.get().getCurrent());

        // An order the server doesn't know (ret 2) is dropped without another try.
        OrderManager.ReportInfo ghost = new OrderManager.ReportInfo();
        // An order the server does not know. checkOrder checks it at once, gets ret 2 and drops
        // it, and an hour later no sixth retry has been sent.
        ghost.setCpOrderId("cp-ghost");
        OrderManager.get().addOrder(ghost);
        SdkCore.get().checkOrder();
        idleUntil(() -> OrderManager.get().getCurrent() == null);
        idle(3600);
        assertEquals(6, sent("pay_check", before));
    }

    @Test
    public void anUnpaidOrderTriedBeforeDoesNotHoldBackALaterPaidOne() {
        // An unpaid 30-yuan order is retried once before the second order is made.
        payByAlipay(openPayScreen(payinfo("cp-abandoned", 30f)));
        idle(60);
        idleUntil(() -> logs("retry") == 1);
        payByAlipay(openPayScreen(payinfo("cp-paid", 6f)));
        server().markPaid("cp-paid");
        idle(60);
        idleUntil(() -> "cp-paid".equals(unityMessage("OnJiuYouPayOrderSuccess")));
        // The later order succeeds while the abandoned one is still held as current.
        assertEquals("cp-abandoned", OrderManager.get().getCurrent().getOrderId());
    }
}
