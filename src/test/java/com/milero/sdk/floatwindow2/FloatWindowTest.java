/*
 * Robolectric tests drive the SDK's float ball, float window and coupon panel over the game
 * screen. FloatTestSupport and TestSupport helpers start the game, log accounts in, seed messages
 * and coupons, and find or tap views by resource name. Most tests start the game, log a fresh
 * account in and tap the ball to show FloatWindowManager's popup. They then inspect its static
 * popupWindow, tabItems and currentContent, or the views and messages the SDK produces. The
 * default TimeZone and YPStyle.ShowActivity are process-wide statics, so the tests that change
 * them put them back in finally blocks.
 */
package com.milero.sdk.floatwindow2;

import static com.milero.sdk.floatwindow2.FloatTestSupport.addMessage;
import static com.milero.sdk.floatwindow2.FloatTestSupport.guid;
import static com.milero.sdk.floatwindow2.FloatTestSupport.lastClick;
import static com.milero.sdk.floatwindow2.FloatTestSupport.login;
import static com.milero.sdk.floatwindow2.FloatTestSupport.menu;
import static com.milero.sdk.floatwindow2.FloatTestSupport.menuItems;
import static com.milero.sdk.floatwindow2.FloatTestSupport.newAccount;
import static com.milero.sdk.floatwindow2.FloatTestSupport.popup;
import static com.milero.sdk.floatwindow2.FloatTestSupport.startGame;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tap;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tapBall;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tapMenu;
import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.showing;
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
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.AnnouncementInfo;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.config.YPStyle;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.dialog.AnnouncementDialog;
import com.milero.sdk.floatview.MyFloatView;
import com.milero.sdk.floatviewv2.TabMsgContentView;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.message.MessageStore;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.user.UserWebViewActivity;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.view.MarqueeView;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.MsgDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Jobs 20 to 23: server messages, the float ball and window with its menu, the coupons panel. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    /**
     * Finds the view by its resource id name under root and returns its visibility constant, so
     * assertions compare it with View.VISIBLE, INVISIBLE or GONE.
     */
    private static int visibility(View root, String id) {
        return view(root, id).getVisibility();
    }

    /**
     * Clicks the second tab (index 1, Messages) and idles so the click's work on the main looper
     * runs, then returns that tab's content. The window must already have been shown, since
     * tabItems is read from FloatWindowManager.
     */
    private static MessageTab openMessagesTab() {
        FloatWindowManager.tabItems[1].tabView.performClick();
        idle();
        return (MessageTab) FloatWindowManager.tabItems[1].content;
    }

    /** The coupons panel on the game screen, once the stand-in has answered. */
    private static CouponTab couponTab(Activity game) {
        // Built directly on the game activity over a new RelativeLayout rather than through the
        // float window. The adapter is set only after the coupon list request is answered, so the
        // helper waits for it.
        CouponTab tab = new CouponTab(game, new RelativeLayout(game));
        idleUntil(() -> tab.couponAdapter != null);
        return tab;
    }

    /**
     * A null convert view makes the adapter inflate a new row on every call, so two calls never
     * share a row.
     */
    private static View couponRow(CouponTab tab, int position) {
        return tab.couponAdapter.getView(position, null, tab.gridView);
    }

    @Test
    public void ballShowsAfterLoginAndATapOpensTheWindowWithItsTabs() {
        startGame();
        UserInfo user = login(newAccount());
        // The ball is attached right after login, before any tap.
        assertTrue(SdkCore.get().mMyFloatView.isAttachedToWindow());

        tapBall();
        PopupWindow window = FloatWindowManager.popupWindow;
        assertTrue(window.isShowing());
        View content = window.getContentView();
        // The window header shows the account's user name, and the "auth" view is visible for a
        // fresh account.
        assertEquals(user.getUser_name(), text(content, "account"));
        assertEquals(View.VISIBLE, visibility(content, "auth"));
        // Exactly two tabs: index 0 holds the menu (a MenuTab), index 1 the messages.
        assertEquals(2, FloatWindowManager.tabItems.length);
        assertEquals(string("ppa_floatview_tab1_title"), FloatWindowManager.tabItems[0].tabView.titleView.getText().toString());
        assertTrue(FloatWindowManager.tabItems[0].content instanceof MenuTab);

        // The Messages tab: nothing stored for this user yet.
        MessageTab messages = openMessagesTab();
        assertTrue(FloatWindowManager.tabItems[1].selected);
        assertEquals(View.VISIBLE, visibility(messages.view, "empty"));
        // Selecting Messages hides the menu tab's view with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu().view.getVisibility());

        // Hiding runs an animation, and idle(1) lets it end before isShowing is checked. The next
        // tap shows the same PopupWindow instance again.
        FloatWindowManager.hideWithAnimation();
        idle(1);
        assertFalse(window.isShowing());
        tapBall();
        assertTrue(window.isShowing());
    }

    @Test
    public void ballBuiltFromALayoutIdShowsInTheGameWindow() {
        Activity game = startGame();
        // The ball can be built from a layout id looked up by name. show() returns true at once,
        // but the view counts as attached only after the main looper idles.
        MyFloatView ball = new MyFloatView(game, 0, 100, ResourceUtil.getLayoutId(game, "ppa_float"));
        assertTrue(ball.show());
        idle();
        assertTrue(ball.isAttachedToWindow());
    }

    @Test
    public void serverMessagesShowAsAMarqueeOrADialog() {
        Activity game = startGame();
        RequestUtil.postMessage(SdkCore.HANDLER_CODE_MSG_MARQUEEVIEW, "7", "1", "Notice", "Server restarts at five");
        // runOneTask runs only the posted message, so the marquee is caught in the window manager
        // before a full idle lets it scroll through and remove itself.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The marquee is added straight to the game's WindowManager, and the last view in the
        // shadow's list is the one just added.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        View marquee = windows.get(windows.size() - 1);
        assertEquals("Server restarts at five", ((MarqueeView) view(marquee, "title")).getText().toString());
        // Once the text has scrolled through, the marquee takes itself away.
        idle();
        assertFalse(marquee.isAttachedToWindow());

        // A dialog message shows a cancelable MsgDialog with the posted title and content, and
        // tapping ok dismisses it.
        RequestUtil.postMessage(SdkCore.HANDLER_CODE_MSG_DIALOG, "8", "2", "Maintenance", "Back at six");
        idle();
        MsgDialog dialog = showing(MsgDialog.class);
        assertEquals("Maintenance", text(dialog, "title"));
        assertEquals("Back at six", text(dialog, "content"));
        assertTrue(shadowOf(dialog).isCancelable());
        tap(dialog, "ok");
        assertFalse(dialog.isShowing());

        // A message that ends the game cannot be put aside.
        RequestUtil.postMessage(SdkCore.HANDLER_CODE_MSG_QUIT, "9", "3", "Closed", "The server has closed");
        idle();
        assertFalse(shadowOf(showing(MsgDialog.class)).isCancelable());
    }

    @Test
    public void storedMessagesAreListedOpenedAndTurnRead() {
        TimeZone zone = TimeZone.getDefault();
        // Row and detail times are formatted in the default zone, so the zone is pinned to UTC to
        // get fixed texts. The default is shared by the whole JVM, so the finally block restores
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            startGame();
            String name = newAccount();
            long guid = guid(name);
            // The last argument is the read state: m1 is stored read (1) and m2 unread (0). m2's
            // time is 86400 seconds, one day, after m1's, so m2 lists first.
            addMessage(guid, "m1", "Old news", "old", 1700000000L, 1);
            addMessage(guid, "m2", "Event", "<b>Double</b> rewards", 1700086400L, 0);
            // This message is stored under another guid (guid + 1000), so it is not listed, which
            // is why the count below is 2 and not 3.
            addMessage(guid + 1000, "m3", "Someone else's", "not listed", 1700090000L, 0);
            // The window was first opened by an account with no messages; it now lists this one's.
            login(newAccount());
            tapBall();
            assertEquals(View.VISIBLE, visibility(openMessagesTab().view, "empty"));
            SdkCore.get().logout();
            login(name);
            tapBall();
            MessageTab tab = openMessagesTab();
            assertEquals(View.GONE, visibility(tab.view, "empty"));

            // Newest first, with the time as "MM-dd HH:mm" and a dot on the unread one.
            assertEquals(2, tab.listView.getAdapter().getCount());
            // Row 0 is the newest message, m2.
            View row = tab.listView.getChildAt(0);
            assertEquals("Event", text(row, "title"));
            // The same timestamp, 1700086400, appears here as "MM-dd HH:mm" and in the detail view
            // as a full date-time with seconds.
            assertEquals("11-15 22:13", text(row, "dt"));
            assertEquals(View.VISIBLE, visibility(row, "newmsgtab"));
            assertEquals("Old news", text(tab.listView.getChildAt(1), "title"));
            assertEquals(View.INVISIBLE, visibility(tab.listView.getChildAt(1), "newmsgtab"));

            // Clicking the row opens the detail as currentContent with the HTML tags stripped from
            // the shown text. It also marks the message read in the store: afterwards both
            // messages are in state 1, none in state 0, and the row's dot is INVISIBLE.
            tab.listView.performItemClick(row, 0, 0);
            TabMsgContentView detail = (TabMsgContentView) FloatWindowManager.currentContent.view;
            assertEquals("Event", text(detail, "title"));
            assertEquals("2023-11-15 22:13:20", text(detail, "dt"));
            assertEquals("Double rewards", text(detail, "content"));
            assertEquals(View.INVISIBLE, visibility(row, "newmsgtab"));
            assertEquals(2, MessageStore.get().getMessages(guid, new int[]{1}).size());
            assertTrue(MessageStore.get().getMessages(guid, new int[]{0}).isEmpty());
            // The click is reported asynchronously with type 1002. Its click_desc joins the title
            // and the raw content with a comma, tags kept.
            idleUntil(() -> lastClick(1002) != null);
            JSONObject click = lastClick(1002);
            assertEquals("m2", click.getString("event_id"));
            assertEquals("Event,<b>Double</b> rewards", click.getString("click_desc"));
            assertEquals(AccountManager.get().getUid(), click.getString("user_id"));
            assertTrue(click.containsKey("role_id") && click.containsKey("time"));
            // The sign covers the other fields, so it is taken out before
            // CommonRequestInfo.createSign recomputes it over the rest for comparison.
            Object sign = click.remove("sign");
            assertEquals(CommonRequestInfo.createSign(click), sign);

            // The detail's back button hides it with GONE.
            tap(detail, "back");
            assertEquals(View.GONE, detail.getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aLinkInAMessageIsLoggedAndOpened() {
        Activity game = startGame();
        String name = newAccount();
        // An unread message (last argument 0) whose content holds an HTML anchor.
        addMessage(guid(name), "l1", "Event", "See <a href=\"https://news.example/e1\">the event</a>", 1700000000L, 0);
        login(name);
        tapBall();
        MessageTab tab = openMessagesTab();
        tab.listView.performItemClick(tab.listView.getChildAt(0), 0, 0);
        TextView content = view(FloatWindowManager.currentContent.view, "content");

        // A tap on the link runs the first clickable span under it, as LinkMovementMethod does.
        int at = content.getText().toString().indexOf("the event");
        ((Spanned) content.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(content);
        // The span starts an activity on the game with the anchor's href as its data. It also
        // reports a click of type 1005 carrying the message id.
        assertEquals("https://news.example/e1", shadowOf(game).getNextStartedActivity().getDataString());
        idleUntil(() -> lastClick(1005) != null);
        assertEquals("l1", lastClick(1005).getString("event_id"));
    }

    @Test
    public void unreadMessagesMarkTheBallAndTheMessagesTabUntilRead() {
        startGame();
        String reader = newAccount();
        addMessage(guid(reader), "u1", "Unread", "text", 1700000000L, 0);
        // After the login the ball shows the dot, before any float window exists.
        login(reader);
        MyFloatView ball = SdkCore.get().mMyFloatView;
        // round1 is the ball's unread dot.
        assertEquals(View.VISIBLE, visibility(ball, "round1"));
        tapBall();
        // The Messages tab's tip shows, while the menu tab's tip (index 0) stays INVISIBLE.
        View messagesTip = FloatWindowManager.tabItems[1].tabView.tipView;
        assertEquals(View.VISIBLE, messagesTip.getVisibility());
        assertEquals(View.INVISIBLE, FloatWindowManager.tabItems[0].tabView.tipView.getVisibility());

        // Another account with nothing unread: no marks; back to the first: the marks again.
        SdkCore.get().logout();
        login(newAccount());
        // The marks are recomputed at each login from the new account's stored messages. The same
        // ball and tipView instances are reused, so the references captured above still show the
        // current state.
        assertEquals(View.INVISIBLE, visibility(ball, "round1"));
        assertEquals(View.INVISIBLE, visibility(ball, "round2"));
        assertEquals(View.INVISIBLE, messagesTip.getVisibility());
        SdkCore.get().logout();
        login(reader);
        assertEquals(View.VISIBLE, visibility(ball, "round1"));
        assertEquals(View.VISIBLE, messagesTip.getVisibility());

        // Reading the message clears them.
        tapBall();
        MessageTab tab = openMessagesTab();
        // Opening the only unread message clears both marks at once, without reopening the window.
        tab.listView.performItemClick(tab.listView.getChildAt(0), 0, 0);
        assertEquals(View.INVISIBLE, visibility(ball, "round1"));
        assertEquals(View.INVISIBLE, messagesTip.getVisibility());
    }

    @Test
    public void menuItemsFollowTheAccountState() {
        startGame();
        UserInfo user = login(newAccount());
        tapBall();
        // For a fresh account (no phone bound, no real name), the menu has these six items in this
        // order. menuItems() gives their icon names.
        assertEquals(Arrays.asList("ppa_floatview_icon_pwd", "ppa_floatview_icon_bind", "ppa_floatview_icon_realname",
                "ppa_floatview_icon_switch", "ppa_floatview_icon_customer", "ppa_floatview_icon_private"), menuItems());
        // Item 1's text is the bind-phone label while no phone is bound.
        assertEquals(string("ppa_floatview_tab_menu_bind_phone"), menu().menuAdapter.itemTexts[1]);

        // Rebuilt on every show: a bound phone offers unbinding; real name pending (2) still offers it.
        user.setIs_bindphone(1);
        user.setIs_idauth(2);
        // onShow rebuilds the items from the same UserInfo object, which was changed in place.
        // With is_bindphone 1 the bind item becomes unbind, and is_idauth 2 keeps the real-name
        // item.
        menu().onShow();
        assertEquals(Arrays.asList("ppa_floatview_icon_pwd", "ppa_floatview_icon_unbind", "ppa_floatview_icon_realname",
                "ppa_floatview_icon_switch", "ppa_floatview_icon_customer", "ppa_floatview_icon_private"), menuItems());

        // Real-named, an announcement to show, no customer service, the activity theme.
        user.setIs_idauth(1);
        AnnouncementInfo notice = new AnnouncementInfo();
        notice.setShow(true);
        SdkCore.get().mAnnouncementInfo = notice;
        // show_float_customer 0 removes the customer-service item.
        SdkCore.get().getAppInfo().getConfig().put("show_float_customer", 0);
        // A static flag; the finally block resets it so later tests see false.
        YPStyle.ShowActivity = true;
        try {
            menu().onShow();
        } finally {
            YPStyle.ShowActivity = false;
        }
        // Compared with the list above: the activity item comes first, real name is gone once
        // is_idauth is 1, the announcement follows unbind, and customer service is gone, still six
        // items.
        assertEquals(Arrays.asList("ppa_floatview_icon_activity", "ppa_floatview_icon_pwd", "ppa_floatview_icon_unbind",
                "ppa_floatview_icon_announcement", "ppa_floatview_icon_switch", "ppa_floatview_icon_private"), menuItems());
        // Icon names and item texts stay in step, one text per item.
        assertEquals(menuItems().size(), menu().menuAdapter.itemTexts.length);
    }

    @Test
    public void menuOpensAnnouncementCustomerServiceAndPrivacyAndAsksForAPhoneBeforeAPassword() {
        Activity game = startGame();
        login(newAccount());
        AnnouncementInfo notice = new AnnouncementInfo();
        notice.setShow(true);
        notice.setTitle("Update notes");
        notice.setContent("<p>New map</p>");
        SdkCore.get().mAnnouncementInfo = notice;
        tapBall();

        // The announcement dialog takes its title from SdkCore's mAnnouncementInfo.
        tapMenu("ppa_floatview_icon_announcement");
        AnnouncementDialog announcement = showing(AnnouncementDialog.class);
        assertEquals("Update notes", text(announcement, "title"));
        announcement.dismiss();

        tapMenu("ppa_floatview_icon_customer");
        // With no customer-service value configured, the tap only shows a toast.
        assertEquals(string("ppa_floatview_no_qq_num"), toast());
        SdkCore.get().getAppInfo().getConfig().put("qq_customer", "12345");
        // A plain number is put into a chat URI as its uin parameter.
        tapMenu("ppa_floatview_icon_customer");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", shadowOf(game).getNextStartedActivity().getDataString());
        // No app on the device takes the chat link: a toast, and the game goes on.
        shadowOf(game.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric's startActivity throw when nothing resolves the
        // intent. The SDK catches this and toasts, and the flag is then reset so later starts
        // succeed.
        tapMenu("ppa_floatview_icon_customer");
        assertEquals(string("ppa_announcement_dy_install_tips"), toast());
        shadowOf(game.getApplication()).checkActivities(false);
        // A web address is opened as is with an ACTION_VIEW intent instead of the chat URI.
        SdkCore.get().getAppInfo().getConfig().put("qq_customer", "https://kf.example/chat");
        tapMenu("ppa_floatview_icon_customer");
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://kf.example/chat", web.getDataString());

        tapMenu("ppa_floatview_icon_private");
        // The privacy item opens the SDK's own UserWebViewActivity.
        assertEquals(UserWebViewActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // No phone bound: changing the password first offers to bind one.
        tapMenu("ppa_floatview_icon_pwd");
        CommonDialog ask = showing(CommonDialog.class);
        assertEquals(string("ppa_floatview_bindphone_dialog_content"), ask.contentView.getText().toString());
        // The right button accepts: the dialog closes and the bind-phone popup, with its et_phone
        // field, opens.
        ask.rightButton.performClick();
        assertFalse(ask.isShowing());
        assertNotNull(view(popup(), "et_phone"));
    }

    @Test
    public void switchingAccountLogsOutAndTheNextLoginGetsTheBall() {
        startGame();
        login(newAccount());
        MyFloatView ball = SdkCore.get().mMyFloatView;
        tapBall();
        PopupWindow window = FloatWindowManager.popupWindow;

        tapMenu("ppa_floatview_icon_switch");
        CommonDialog confirm = showing(CommonDialog.class);
        assertEquals(string("ppa_floatview_sw_dialog_content"), confirm.contentView.getText().toString());
        // The right button confirms. idle(1) lets the logout finish: the window hides, the ball
        // detaches, the user is cleared, and the game receives "ok" under OnJiuYouLogoutSuccess.
        confirm.rightButton.performClick();
        idle(1);
        assertFalse(confirm.isShowing());
        assertFalse(window.isShowing());
        assertFalse(ball.isAttachedToWindow());
        assertNull(AccountManager.get().getUser());
        assertEquals("ok", unityMessage("OnJiuYouLogoutSuccess"));

        // The next login attaches the same ball instance again, and the same PopupWindow then
        // shows the new account's name.
        UserInfo next = login(newAccount());
        assertTrue(ball.isAttachedToWindow());
        tapBall();
        assertTrue(window.isShowing());
        assertEquals(next.getUser_name(), text(window.getContentView(), "account"));
    }

    @Test
    public void couponsPanelListsTheUsersCoupons() {
        Activity game = startGame();
        UserInfo user = login(newAccount());
        // Expiry times are in epoch seconds, hence the division by 1000. Ten days ahead keeps the
        // coupons valid.
        long now = System.currentTimeMillis() / 1000;
        // After the user id come the coupon id, threshold, reduction and expiry, as the row texts
        // below show.
        server().addCoupon(user.getUser_id(), 1, 50, 5, now + 10 * 86400);
        server().addCoupon(user.getUser_id(), 2, 500, 30, now + 10 * 86400);

        CouponTab tab = couponTab(game);
        // Building the panel requests user_coupon_list for the logged-in user.
        assertEquals(user.getUser_id(), lastSent("user_coupon_list").getString("user_id"));
        assertEquals(2, tab.couponAdapter.getCount());
        // Largest threshold first, each "满X减Y"; the panel offers no selection.
        View first = couponRow(tab, 0);
        assertEquals("满500减30", text(first, "text"));
        // The first row's text takes the ppa_color_coupon_1 colour.
        assertEquals(game.getColor(ResourceUtil.getColorId(game, "ppa_color_coupon_1")),
                ((TextView) view(first, "text")).getCurrentTextColor());
        assertEquals(View.GONE, visibility(first, "select"));
        assertEquals("满50减5", text(couponRow(tab, 1), "text"));
        assertEquals(View.GONE, visibility(tab.view, "empty"));
    }

    @Test
    public void couponTimeTextsGoByDaysThenHoursWithTheWarningColour() {
        Activity game = startGame();
        UserInfo user = login(newAccount());
        long now = System.currentTimeMillis() / 1000;
        // Rows sort by threshold, 4000 down to 1000, so row i matches entry i of the arrays below.
        // Two hundred days out shows the no-limit text rather than a day count.
        server().addCoupon(user.getUser_id(), 1, 4000, 1, now + 200 * 86400);
        // The extra ten minutes keep the whole count at 3 days (and 5 hours below) despite the
        // seconds that pass before the rows are built. The last coupon expired a minute ago.
        server().addCoupon(user.getUser_id(), 2, 3000, 1, now + 3 * 86400 + 600);
        server().addCoupon(user.getUser_id(), 3, 2000, 1, now + 5 * 3600 + 600);
        server().addCoupon(user.getUser_id(), 4, 1000, 1, now - 60);
        CouponTab tab = couponTab(game);

        int warning = game.getColor(ResourceUtil.getColorId(game, "ppa_coupon_text_warning_time"));
        String[] texts = {string("ppa_coupon_time_str_no_limit"), "3天", "5小时", "已过期"};
        // Only the 5-hour and the expired rows take the warning colour.
        boolean[] warned = {false, false, true, true};
        for (int i = 0; i < texts.length; i++) {
            TextView time = view(couponRow(tab, i), "time");
            assertEquals(texts[i], time.getText().toString());
            // The expected text is the failure message, so a failure names the row.
            assertEquals(texts[i], warned[i], time.getCurrentTextColor() == warning);
        }
        // The expired coupon's row, scrolled away and reused for one with days left, drops the warning.
        TextView reused = view(tab.couponAdapter.getView(1, couponRow(tab, 3), tab.gridView), "time");
        // Reusing the expired row for position 1 must reset its colour as well as its text.
        assertEquals("3天", reused.getText().toString());
        assertFalse(reused.getCurrentTextColor() == warning);
    }
}
