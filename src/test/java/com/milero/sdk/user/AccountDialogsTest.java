/*
 * Covers the dialogs that follow a login with the SDK's own account: the real-name dialog in its
 * optional, forced and pending forms, the real-name page inside UserActivity, the anti-addiction
 * dialog raised by the under-age check and by heartbeat answers, the quit dialog and the
 * announcement dialog. Each test starts the game through AccountTestSupport, usually logs in a
 * user added to the local server, and then acts on the dialog that ShadowDialog reports as
 * showing. Server answers are scripted before the step that sends the request. Progress is awaited
 * with idleUntil, either over dialog state or over how many requests of an action have been sent
 * so far.
 */
package com.milero.sdk.user;

import static com.milero.sdk.user.AccountTestSupport.logIn;
import static com.milero.sdk.user.AccountTestSupport.page;
import static com.milero.sdk.user.AccountTestSupport.startGame;
import static com.milero.sdk.user.AccountTestSupport.tap;
import static com.valvoza.duobaan.aligames.TestSupport.exitStatus;
import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.openStarted;
import static com.valvoza.duobaan.aligames.TestSupport.sent;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.showing;
import static com.valvoza.duobaan.aligames.TestSupport.string;
import static com.valvoza.duobaan.aligames.TestSupport.tap;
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
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.dialog.AnnouncementDialog;
import com.milero.sdk.dialog.AntiAddictionDialog;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.services.GameTimeService;
import com.milero.sdk.user.view.RealnameView;
import com.milero.sdk.view.dialog.CommonDialog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 14, 16, 18 and 19: the real name, the under-age check, the quit dialog, the announcement
 * and the heartbeat's dialogs, after an own-account login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {

    /**
     * An 18-character ID number ending in X, of the form Utils.checkIdCardNum accepts in
     * AccountPagesTest's validator cases; every real-name form in this class submits it.
     */
    private static final String ID_CARD = "11010519491231002X";

    /**
     * Sets the dialog's EditTexts directly and taps btn_confirm by resource name; the caller waits
     * for the network result itself.
     */
    private static void fillRealName(RealNameDialog dialog) {
        dialog.realNameEdit.setText("张三");
        dialog.idCardEdit.setText(ID_CARD);
        tap(dialog, "btn_confirm");
    }

    @Test
    public void playerIsAskedForTheRealNameAndPassesIt() {
        String id = server().addUser("real_user", "real_pass");
        Activity game = startGame();
        logIn(game, "real_user", "real_pass");
        RealNameDialog dialog = showing(RealNameDialog.class);
        assertNotNull(dialog);
        // In the optional form there is no close icon, but a cancel button lets the player skip
        // the check.
        assertEquals(View.GONE, dialog.closeView.getVisibility());
        assertEquals(View.VISIBLE, dialog.cancelButton.getVisibility());

        // The count is taken before submitting, so waiting for it to rise proves that passing the
        // real name triggers an under-age check.
        int checks = sent("check_under_age_action");
        fillRealName(dialog);
        idleUntil(() -> !dialog.isShowing() && sent("check_under_age_action") > checks);
        assertEquals(string("ppa_user_auth_success_tips"), toast());
        assertEquals(1, AccountManager.get().getUser().getIs_idauth());
        // The passed state must land both on the client's user object and on the server's record.
        assertEquals(1, server().user(id).getIntValue("is_idauth"));
    }

    @Test
    public void forcedRealNameHoldsTheLoginUntilItIsPassed() {
        server().addUser("forced_user", "forced_pass");
        // force_idauth set to 1 in the game's config makes the real-name step part of the login.
        Activity game = startGame("force_idauth", 1);
        logIn(game, "forced_user", "forced_pass");
        // One dialog, on the game: the login page has closed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RealNameDialog).count());
        RealNameDialog dialog = showing(RealNameDialog.class);
        assertEquals(game, dialog.context);
        assertEquals(View.GONE, dialog.cancelButton.getVisibility());
        // The game is not told of the login until the real name passes; the success message only
        // appears after the form is filled.
        assertNull(unityMessage("OnJiuYouLoginSuccess"));
        fillRealName(dialog);
        idleUntil(() -> unityMessage("OnJiuYouLoginSuccess") != null);
    }

    @Test
    public void aCallerWaitingForTheRealNameGoesOnWhenThereIsNothingToVerify() {
        server().addUser("waiting_user", "waiting_pass");
        Activity game = startGame("idauth", 0);
        logIn(game, "waiting_user", "waiting_pass");
        // A one-element array lets the lambdas below increment a counter that the test then reads.
        int[] told = {0};
        // The real-name switch is off.
        RealNameDialog.showWithListener(game, () -> told[0]++);
        assertEquals(1, told[0]);

        // The player is verified already.
        SdkCore.get().getAppInfoConfig().put("idauth", 1);
        AccountManager.get().getUser().setIs_idauth(1);
        RealNameDialog.showWithListener(game, () -> told[0]++);
        assertEquals(2, told[0]);
        assertNull(showing(RealNameDialog.class));
        // A later success does not call the listener again, so the count stays at 2 and a caller
        // never goes on twice.
        RealNameDialog.onRealNameSuccess();
        assertEquals(2, told[0]);
    }

    @Test
    public void realNamePendingIsAskedAgainLaterAndAFormAnswerShowsTheForm() {
        server().addUser("pending_user", "pending_pass");
        Activity game = startGame();
        // Answer 1 to the real-name request means the check is pending, which closes the dialog
        // with the wait tip.
        server().setIdAuthRet(1);
        logIn(game, "pending_user", "pending_pass");
        RealNameDialog dialog = showing(RealNameDialog.class);
        fillRealName(dialog);
        idleUntil(() -> !dialog.isShowing());
        assertEquals(string("ppa_user_auth_wait_tips"), toast());

        // Twenty seconds later the SDK asks for the state again.
        int queries = sent("id_auth_query");
        // Advances the clock by 20 so the delayed query becomes due; idleUntil then waits for it
        // to be sent.
        idle(20);
        idleUntil(() -> sent("id_auth_query") > queries);

        // Back later with the check still pending, the server asks for the form again (2).
        server().setIdAuthRet(2);
        // Logging out first makes the next logIn go through the login page again and run the
        // real-name step afresh.
        SdkCore.get().logout();
        logIn(game, "pending_user", "pending_pass");
        assertEquals(2, AccountManager.get().getUser().getIs_idauth());
        // A new dialog instance must open; the first one has already been dismissed and must not
        // count.
        idleUntil(() -> showing(RealNameDialog.class) != null && showing(RealNameDialog.class) != dialog);
        // The user's pending state 2 is sent back in the id_auth_v2 request.
        assertEquals(2, lastSent("id_auth_v2").getIntValue("is_idauth"));
    }

    @Test
    public void realNamePageVerifiesThePlayer() {
        server().addUser("page_user", "page_pass");
        Activity game = startGame("idauth", 0);
        logIn(game, "page_user", "page_pass");

        // The page form of the check opens in UserActivity on RealNameView instead of a dialog,
        // and unlike the dialog it also asks for a phone number.
        AccountManager.get().showVerifyRealName(game);
        UserActivity user = openStarted(game, UserActivity.class);
        assertEquals(DialogPage.RealNameView, user.currentView);
        RealnameView page = page(user);
        int checks = sent("check_under_age_action");
        type(page, "et_realname", "李四");
        type(page, "et_idcard", ID_CARD);
        type(page, "et_realphone", "13900000021");
        tap(page, "btn_confirm");
        idleUntil(() -> sent("check_under_age_action") > checks);
        assertEquals(1, AccountManager.get().getUser().getIs_idauth());

        // Closing the page finishes the whole activity.
        tap(page, "iv_close");
        assertTrue(user.isFinishing());
    }

    @Test
    public void underAgePlayerSeesTheAntiAddictionDialogAndIsLoggedOut() {
        server().addUser("young_user", "young_pass");
        Activity game = startGame();
        // The under-age check answers -4001 with a message that the dialog must show verbatim as
        // its content.
        server().setRet("check_under_age_action", -4001, "未成年人仅可在规定时间内游戏");
        logIn(game, "young_user", "young_pass");
        fillRealName(showing(RealNameDialog.class));
        idleUntil(() -> showing(AntiAddictionDialog.class) != null);

        AntiAddictionDialog dialog = showing(AntiAddictionDialog.class);
        assertEquals(string("ppa_core_fancenmi_dialog_title"), dialog.titleView.getText().toString());
        assertEquals("未成年人仅可在规定时间内游戏", dialog.contentView.getText().toString());
        // Confirming the anti-addiction dialog logs the player out: the game gets "ok" on its
        // logout callback and the user is cleared.
        tap(dialog, "ok");
        assertFalse(dialog.isShowing());
        assertEquals("ok", unityMessage("OnJiuYouLogoutSuccess"));
        assertNull(AccountManager.get().getUser());
    }

    @Test
    public void heartbeatAnswersOpenTheirDialogsForAnOwnAccount() throws Exception {
        server().addUser("beat_user", "beat_pass");
        Activity game = startGame();
        logIn(game, "beat_user", "beat_pass");
        // The heartbeat service is bound and ticking for the logged-in player.
        idleUntil(() -> SdkCore.get().gameTimeService != null);
        assertNotNull(((GameTimeService.HeartbeatBinder) SdkCore.get().gameTimeService).timer);
        // The optional real-name dialog is cancelled here, or the later wait for a RealNameDialog
        // would be met at once by this one.
        tap(showing(RealNameDialog.class), "btn_cancel");

        // What a tick sends (every 60 s), answered -4001, -4003 and -4004.
        server().setHeartbeatRet(-4001, "今日游戏时间已用完");
        // A tick is sent by hand instead of waiting the 60 s the timer would take.
        RequestUtil.heartbeat(game);
        idleUntil(() -> showing(AntiAddictionDialog.class) != null);
        AntiAddictionDialog underAge = showing(AntiAddictionDialog.class);
        assertEquals("今日游戏时间已用完", underAge.contentView.getText().toString());
        // Each dialog is dismissed so that the next wait can only be met by a newly opened one.
        underAge.dismiss();

        server().setHeartbeatRet(-4003, "当前时段禁止游戏");
        RequestUtil.heartbeat(game);
        idleUntil(() -> showing(AntiAddictionDialog.class) != null);
        assertEquals("当前时段禁止游戏", showing(AntiAddictionDialog.class).contentView.getText().toString());
        showing(AntiAddictionDialog.class).dismiss();

        server().setHeartbeatRet(-4004, "游客体验时间已到，请实名认证");
        RequestUtil.heartbeat(game);
        // -4004 opens the real-name dialog instead, with the server's message as its tip and a
        // cancel button relabelled.
        idleUntil(() -> showing(RealNameDialog.class) != null);
        RealNameDialog visitor = showing(RealNameDialog.class);
        assertEquals("游客体验时间已到，请实名认证", visitor.tipsView.getText().toString());
        assertEquals(string("ppa_user_auth_tips_btn"), visitor.cancelButton.getText().toString());
        tap(visitor, "btn_cancel");
        // Cancelling the visitor's dialog logs the player out, and exactly once.
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains(".OnJiuYouLogoutSuccess(")).count());

        // Logged out of the own account, the answers open nothing.
        server().setHeartbeatRet(-4001, "今日游戏时间已用完");
        // Once logged out, the answer is only awaited as a sent request; the sleep and idle give
        // any late reply time to open a dialog before checking that none did.
        int beats = sent("heartbeat");
        RequestUtil.heartbeat(game);
        idleUntil(() -> sent("heartbeat") > beats);
        Thread.sleep(300);
        idle();
        assertNull(showing(AntiAddictionDialog.class));
    }

    @Test
    public void playerQuitsThroughTheDialog() {
        Activity game = startGame();
        // A platform without its own quit screen gets the SDK's dialog.
        SdkCore.get().mPlatformBaseSdk = null;
        SdkCore.get().quit(game);
        CommonDialog dialog = showing(CommonDialog.class);
        assertEquals(string("ppa_core_quit_dialog_title"), dialog.titleView.getText().toString());
        // The left button only closes the dialog, and the game keeps running.
        tap(dialog, "btn_left");
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());

        SdkCore.get().quit(game);
        // exitStatus captures the exit code of the right button's action, which quits with status
        // 0 and finishes the game.
        assertEquals(0, exitStatus(() -> tap(showing(CommonDialog.class), "btn_right")));
        assertTrue(game.isFinishing());
    }

    @Test
    public void playerOpensTheAnnouncement() {
        // Two notices are loaded, but the dialog shows only notice 1001's title and content.
        server().addNotice("1001", "停服公告", "<p>今晚<a href=\"https://example.com/notice\">维护</a></p>");
        server().addNotice("2002", "其他游戏", "<p>与本游戏无关</p>");
        server().addUser("news_user", "news_pass");
        Activity game = startGame("idauth", 0);
        // The announcement info arrives during game start, before any login.
        idleUntil(() -> SdkCore.get().mAnnouncementInfo != null);
        assertTrue(SdkCore.get().mAnnouncementInfo.isShow());
        logIn(game, "news_user", "news_pass");

        AnnouncementDialog dialog = new AnnouncementDialog(game);
        dialog.show();
        TextView title = view(dialog, "title");
        TextView content = view(dialog, "content");
        assertEquals("停服公告", title.getText().toString());
        // The notice's HTML is rendered as text, so the tags drop out and only the words of the
        // paragraph and link stay.
        assertEquals("今晚维护", content.getText().toString().trim());
        AnnouncementDialog.ExternalLinkSpan[] links = ((Spanned) content.getText())
                .getSpans(0, content.length(), AnnouncementDialog.ExternalLinkSpan.class);
        // A link in the content is turned into an ExternalLinkSpan, whose click starts ACTION_VIEW
        // on the link's href.
        links[0].onClick(content);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/notice", open.getDataString());
    }
}
