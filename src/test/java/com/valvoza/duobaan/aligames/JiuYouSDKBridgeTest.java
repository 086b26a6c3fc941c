/*
 * Tests drive each JiuYouSDKBridge call the Unity game makes, under Robolectric against the test
 * server from TestSupport, and then check the rules those calls depend on. Every test starts with
 * startGame, which resets the bridge's statics, sets up the Unity activity and waits for initSDK's
 * answer. Answers are read from UnityPlayer.messages as "obj.method(msg)" strings. Server requests
 * are read from a request count taken just before the step, so traffic from earlier steps does not
 * match. setUp puts the Api channel fake's pay result and login answer back, so a setting made in
 * one test does not reach the next.
 */
package com.valvoza.duobaan.aligames;

import static com.valvoza.duobaan.aligames.TestSupport.exitStatus;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.resetBridge;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.showing;
import static com.valvoza.duobaan.aligames.TestSupport.startGame;
import static com.valvoza.duobaan.aligames.TestSupport.unityAnswer;
import static com.valvoza.duobaan.aligames.TestSupport.unityMessage;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.dialog.LoadingDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.services.GameTimeService;
import com.milero.sdk.user.UserPrivateProtocolWebViewActivity;
import com.milero.sdk.util.MD5;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.data.ApiInfo;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.SdkServer;

/** What the game calls on JiuYouSDKBridge (jobs 2-8), then the rules those calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class JiuYouSDKBridgeTest {

    /**
     * The role that enterGame gets in two tests; each of its five fields shows up again in the
     * LOGIN_SUCCESS event string that is asserted.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":3,"
            + "\"serverId\":\"s1\",\"serverName\":\"Server 1\"}";

    /**
     * Runs before every test, because the server config and the Api.getInstance() settings
     * otherwise keep whatever the last test set.
     */
    @Before
    public void setUp() {
        // No real-name form on these paths.
        server().setConfig("idauth", 0);
        // Unpaid by default, so pay answers OnJiuYouPayUserExit; theChannelGetsFen sets 0 to get a
        // paid answer instead.
        Api.getInstance().setPayResult(Api.PAY_UNPAID);
        // Clears any login answer that loginFallsBackToTheChannelInfo set, so the other tests get
        // the fake's default channel user.
        Api.getInstance().setLoginAnswer(null, null);
    }

    /**
     * Builds the pay JSON the game sends; amount stays a string so that values like "647.99997"
     * reach the bridge unrounded.
     */
    private static String pay(String amount, String cpOrderId) {
        return "{\"amount\":\"" + amount + "\",\"cpOrderId\":\"" + cpOrderId + "\",\"productId\":\"gem60\","
                + "\"productName\":\"60 gems\",\"serverId\":\"s1\",\"serverName\":\"Server 1\"}";
    }

    /** Logs in through the bridge, agreeing on the protocol page when it opens. */
    private static String login(Activity game) {
        // unityAnswer returns the first Unity message after the runnable, so the agree tap has to
        // happen inside it, before the wait starts.
        return unityAnswer(() -> {
            JiuYouSDKBridge.login();
            // getNextStartedActivity consumes the intent; when no page was started the login goes
            // on without any tap.
            Intent page = shadowOf(game).getNextStartedActivity();
            if (page != null) {
                Activity protocol = Robolectric.buildActivity(UserPrivateProtocolWebViewActivity.class, page)
                        .setup().get();
                view(protocol, "btn_agree").performClick();
            }
        });
    }

    /**
     * The newest event the channel fake recorded, as its toString; this throws when no event has
     * been recorded yet.
     */
    private static String lastEvent() {
        List<?> events = Api.getInstance().getEvents();
        return events.get(events.size() - 1).toString();
    }

    // ---- jobs ----

    @Test
    public void initSdkAnswersWithTheConfigResult() {
        // First outcome: a config answer with ret 0 gives "ok", and with idauth 0 the SDK does not
        // ask for the real-name form.
        startGame();
        assertEquals("ok", unityMessage("OnJiuYouInitSuccess"));
        assertFalse(Utils.isIdauth());

        // A config answer that is not ret 0: failed, and the dialog that ends the game.
        server().setRet("config", 1, "维护中");
        // clearRet runs in finally, so the forced failure cannot outlast this step even when
        // startGame throws.
        try {
            startGame();
        } finally {
            server().clearRet("config");
        }
        // unityMessage gives the newest message for that method, so it reads this failure and not
        // the earlier success.
        assertEquals("CODE_FAIL", unityMessage("OnJiuYouInitFailed"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);

        // resetBridge clears the stored gameActivity and the initialized flag; with
        // currentActivity also null, initSDK has no activity to use.
        resetBridge();
        UnityPlayer.currentActivity = null;
        JiuYouSDKBridge.initSDK();
        assertEquals("Activity is null", unityMessage("OnJiuYouInitFailed"));
    }

    @Test
    public void loginAnswersTheServersUserAndSession() {
        Activity game = startGame();
        // Taken after startGame, so the config request that init made is not counted by lastSent
        // below.
        int from = server().requests().size();
        String answer = login(game);
        assertTrue(SharePrefUtil.getBoolean(UserPrivateProtocolWebViewActivity.KEY_AGREE, false));

        // The channel uid from the fake's login info is sent as channel_uid, and the server keeps
        // the user under "mumu_" plus that uid.
        String channelUid = Api.getInstance().getInfo().getChannelUid();
        assertEquals(channelUid, lastSent("mumu_platform_login", from).getString("channel_uid"));
        JSONObject user = server().user("mumu_" + channelUid);
        // The success message joins the server's user_id and session_id with "|", for example
        // "u1|s9".
        assertEquals("GameManager.OnJiuYouLoginSuccess(" + user.getString("user_id") + "|"
                + user.getString("session_id") + ")", answer);
        assertEquals(user.getString("user_id"), AccountManager.get().getUid());
        assertTrue(SdkCore.get().isLogin());
    }

    @Test
    public void payMakesTheOrderThenAsksTheChannel() {
        Activity game = startGame();
        login(game);
        int from = server().requests().size();
        // With PAY_UNPAID the channel reports no payment, so the answer is PayUserExit carrying
        // the game's cpOrderId.
        assertEquals("GameManager.OnJiuYouPayUserExit(cp-1)",
                unityAnswer(() -> JiuYouSDKBridge.pay(pay("6", "cp-1"))));
        JSONObject order = lastSent("mumu_create_order", from);
        assertEquals("cp-1", order.getString("app_order_id"));
        // The amount string "6" goes out as money "6.0", which shows it is parsed as a number
        // before the order request.
        assertEquals("6.0", order.getString("money"));
        assertTrue(Api.getInstance().getLastPay().toString().contains("cp_order_id\":\"cp-1"));

        // Empty or broken JSON: answered at once, without the server.
        JiuYouSDKBridge.pay("");
        assertEquals("invalid pay json", unityMessage("OnJiuYouPayUserExit"));
        // Counted after the empty-string call, so the check at the end covers only the truncated
        // JSON case.
        int sent = server().requests().size();
        JiuYouSDKBridge.pay("{\"amount\":");
        // For broken JSON the answer carries the parser's own error text, which contains "End of
        // input".
        assertTrue(unityMessage("OnJiuYouPayUserExit").contains("End of input"));
        assertEquals(sent, server().requests().size());
    }

    @Test
    public void roleCallsKeepTheRoleAndReportIt() {
        Activity game = startGame();
        login(game);
        int from = server().requests().size();
        JiuYouSDKBridge.enterGame(ROLE);
        // Both the enterserver report and the heartbeat binding finish later, so the wait runs
        // until both have happened.
        idleUntil(() -> lastSent("enterserver", from) != null && SdkCore.get().gameTimeService != null);
        assertEquals("r1", SdkCore.get().getRole().getRoleId());
        assertEquals("r1", lastSent("enterserver", from).getString("role_id"));
        // A non-null timer shows that the heartbeat started once the service was bound.
        assertNotNull(((GameTimeService.HeartbeatBinder) SdkCore.get().gameTimeService).timer);
        // Fields the role JSON does not give, powerNum and gameVipLevel, show up as 0 in the
        // event.
        assertEquals("LOGIN_SUCCESS{roleId=r1, roleName=Hero, roleLevel=3, powerNum=0, serverId=s1, "
                + "serverName=Server 1, gameVipLevel=0}", lastEvent());

        // With only roleId and serverId given, roleName takes the roleId and roleLevel falls back
        // to 1, as the event shows.
        JiuYouSDKBridge.roleCreate("{\"roleId\":\"r2\",\"serverId\":\"s2\"}");
        assertTrue(lastEvent().startsWith("ROLE_CREATE_SUCCESS{roleId=r2, roleName=r2, roleLevel=1"));
        // roleUpgrade changes only the level of the role kept by enterGame, r1, and leaves its
        // name as it was.
        JiuYouSDKBridge.roleUpgrade(4);
        assertEquals(4, SdkCore.get().getRole().getRoleLevel());
        assertTrue(lastEvent().startsWith("ROLE_UPGRADE{roleId=r1, roleName=Hero, roleLevel=4"));
    }

    @Test
    public void logoutEndsBothSessionsAndAnswersOnce() {
        Activity game = startGame();
        login(game);
        JiuYouSDKBridge.enterGame(ROLE);
        idleUntil(() -> SdkCore.get().gameTimeService != null);

        assertEquals("GameManager.OnJiuYouLogoutSuccess(ok)", unityAnswer(JiuYouSDKBridge::logout));
        // Runs the remaining due tasks, so that a second logout message would be counted before
        // the check.
        idleUntil(() -> true);
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains("Logout")).count());
        // Logout clears the channel info, the account user, the login flag and the heartbeat
        // binding together.
        assertNull(Api.getInstance().getInfo());
        assertNull(AccountManager.get().getUser());
        assertFalse(SdkCore.get().isLogin());
        assertNull(SdkCore.get().gameTimeService);
    }

    @Test
    public void quitRunsTheChannelQuitThenEndsTheGame() {
        Activity game = startGame();
        // exitStatus stops System.exit with a SecurityManager and returns the status code, which
        // must be 0, and the activity must be finishing.
        assertEquals(0, exitStatus(JiuYouSDKBridge::quit));
        assertTrue(game.isFinishing());
    }

    @Test
    public void callbackObjectAndAccountIdServeTheLaterCalls() {
        Activity game = startGame();
        login(game);
        // The empty name after "Shop" is ignored, so the pay answer below still goes to Shop.
        JiuYouSDKBridge.setUnityCallback("Shop");
        JiuYouSDKBridge.setUnityCallback("");
        // The account id is sent as role_id on the order and becomes roleId when roleCreate's JSON
        // gives none.
        JiuYouSDKBridge.setAccountId("role-9");
        int from = server().requests().size();

        assertEquals("Shop.OnJiuYouPayUserExit(cp-2)",
                unityAnswer(() -> JiuYouSDKBridge.pay(pay("1", "cp-2"))));
        assertEquals("role-9", lastSent("mumu_create_order", from).getString("role_id"));
        JiuYouSDKBridge.roleCreate("{\"roleName\":\"Hero\"}");
        assertTrue(lastEvent().startsWith("ROLE_CREATE_SUCCESS{roleId=role-9, roleName=Hero"));
    }

    // ---- rules ----

    @Test
    public void signAndEncryptionAreWhatTheServerReads() {
        startGame();
        Map<String, Object> params = new HashMap<>();
        params.put("apitype", "event");
        params.put("data", "启动\tA");
        // A null value still counts in the sign, as an empty string.
        params.put("tag", null);
        // The sign is computed before it is put in the map, so it does not sign itself.
        params.put("sign", CommonRequestInfo.createSign(params));
        // The values in key order, null as "", then the app key.
        assertEquals(MD5.md5sum("event启动\tA" + "standin_app_key"), params.get("sign"));
        // One line of Base64.
        String body = Utils.encrypt(SdkServer.ENCRYPT_KEY, new JSONObject(params).toString());
        assertTrue(body.matches("[A-Za-z0-9+/]+=*"));

        int from = server().requests().size();
        // The server decodes the body and checks the sign, and the tab and the Chinese text arrive
        // unchanged.
        assertEquals("ok", post(params).getString("msg"));
        assertEquals("启动\tA", lastSent("event", from).getString("data"));
        // Changing data after signing leaves the old sign in the map, so the server answers "sign
        // error".
        params.put("data", "changed");
        assertEquals("sign error", post(params).getString("msg"));
    }

    /**
     * Sends params through RequestHelper and waits for the answer; a failure is turned into
     * {"msg": msg}, so callers read msg on both paths.
     */
    private static JSONObject post(Map<String, Object> params) {
        // A one-slot array, because the listener can only write to an effectively final holder.
        JSONObject[] answer = new JSONObject[1];
        RequestHelper.createRequest(params, new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String body) {
                answer[0] = JSONObject.parseObject(body);
            }

            @Override
            public void onFailed(int what, String msg) {
                answer[0] = new JSONObject().fluentPut("msg", msg);
            }
        });
        idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void aServerErrorIsAnsweredOnTheMainThread() throws Exception {
        Activity game = startGame();
        // Port 0 picks a free local port, and the handler answers 500 with no body (-1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        Thread[] answeredOn = new Thread[1];
        try {
            RequestHelper.createRequest("http://127.0.0.1:" + failing.getAddress().getPort() + "/api/index.php",
                    new HashMap<>(), "", game, new HttpListener() {
                        @Override
                        public void onSucceed(int what, String tag, String body) {
                        }

                        @Override
                        public void onFailed(int what, String msg) {
                            answeredOn[0] = Thread.currentThread();
                        }
                    });
            idleUntil(() -> answeredOn[0] != null);
        } finally {
            // Stopped in finally, so the server and its port are released even when the wait times
            // out.
            failing.stop(0);
        }
        // The failure callback has to run on the main looper's thread, and the loading dialog must
        // be gone by then.
        assertSame(Looper.getMainLooper().getThread(), answeredOn[0]);
        assertNull(showing(LoadingDialog.class));
    }

    @Test
    public void loginFallsBackToTheChannelInfoForUidAndToken() {
        Activity game = startGame();
        Api api = Api.getInstance();
        int from = server().requests().size();
        // The user info has an empty uid and a null token, so both come from the ApiInfo: its
        // first value "hub-1" and its third "tok-1".
        api.setLoginAnswer(new UserInfo("", null), new ApiInfo("hub-1", "chan-1", "tok-1"));
        assertTrue(login(game).contains("OnJiuYouLoginSuccess("));
        JSONObject sent = lastSent("mumu_platform_login", from);
        assertEquals("hub-1", sent.getString("channel_uid"));
        assertEquals("tok-1", sent.getString("channel_token"));

        int next = server().requests().size();
        // The user's own token wins over "tok-2"; with the first ApiInfo value empty, the uid
        // falls back to the second one, "chan-2".
        api.setLoginAnswer(new UserInfo(null, "own-token"), new ApiInfo("", "chan-2", "tok-2"));
        assertTrue(login(game).contains("OnJiuYouLoginSuccess("));
        sent = lastSent("mumu_platform_login", next);
        assertEquals("chan-2", sent.getString("channel_uid"));
        assertEquals("own-token", sent.getString("channel_token"));

        // With every uid and token source empty, the login answers LoginFailed(fail).
        api.setLoginAnswer(new UserInfo("", ""), new ApiInfo("", "", ""));
        assertEquals("GameManager.OnJiuYouLoginFailed(fail)", login(game));
    }

    @Test
    public void theChannelGetsFenAndAPaidPayIsReported() {
        Activity game = startGame();
        login(game);
        // 0 is the paid result, so the answer is PayOrderSuccess instead of PayUserExit.
        Api.getInstance().setPayResult(0);
        assertEquals("GameManager.OnJiuYouPayOrderSuccess(cp-3)",
                unityAnswer(() -> JiuYouSDKBridge.pay(pay("647.99997", "cp-3"))));
        assertTrue(Api.getInstance().getLastPay().toString()
                .contains("goodsPrice=64800, orderPrice=64800, actualPrice=64800"));
    }

    @Test
    public void aCreateOrderAnswerWithoutRequestIdOrNotRetZeroEndsThePay() {
        Activity game = startGame();
        login(game);
        PayInfo before = Api.getInstance().getLastPay();
        try {
            // Forces the create-order answer; ret 0 without a request id and ret 1 must both end
            // the pay with CODE_FAIL.
            server().setRet("mumu_create_order", 0, "ok");
            assertEquals("GameManager.OnJiuYouPayUserExit(CODE_FAIL)",
                    unityAnswer(() -> JiuYouSDKBridge.pay(pay("6", "cp-5"))));
            server().setRet("mumu_create_order", 1, "下单失败");
            assertEquals("GameManager.OnJiuYouPayUserExit(CODE_FAIL)",
                    unityAnswer(() -> JiuYouSDKBridge.pay(pay("6", "cp-6"))));
        } finally {
            server().clearRet("mumu_create_order");
        }
        // The same PayInfo object as before shows that the channel's pay was never called for cp-5
        // or cp-6.
        assertSame(before, Api.getInstance().getLastPay());
    }
}
