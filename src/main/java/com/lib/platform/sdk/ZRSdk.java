/*
 * Bridges the game-facing platform SDK to the channel Api. Game calls for login, pay, role events,
 * logout and quit become Api calls, and the channel answers through one HubActionAdapter that is
 * registered once and relays results to the game's SdkListener. Login runs the privacy protocol,
 * then the channel login, then a server login with the channel uid and token before the game is
 * told. Pay first asks the base class to create an order; requestOrderResult then builds the
 * channel PayInfo and remembers the request id so onPay can report the matching cp order id. The
 * uid from a channel login rides in the pay reserved data until logout clears it.
 */
package com.lib.platform.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.GameEventInfo;
import com.netease.yofun.external.GameEventType;
import com.netease.yofun.external.data.ApiInfo;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;
import com.milero.sdk.cp.LoginInfo;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SDKCode;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.user.UserPrivateProtocolWebViewActivityListener;
import com.yp.platform.PlatformBaseSdk;

import java.util.HashMap;
import java.util.Map;

public class ZRSdk extends PlatformBaseSdk {

    private static final String TAG = "YPSdk-MuMu";

    /**
     * Lazily created singleton; get() builds it under the class lock and checks for null again
     * inside, so two racing first callers still create one instance.
     */
    private static ZRSdk masterSDK;

    public static ZRSdk get() {
        if (masterSDK == null) {
            synchronized (ZRSdk.class) {
                if (masterSDK == null) {
                    masterSDK = new ZRSdk();
                }
            }
        }
        return masterSDK;
    }

    /**
     * Created and registered at most once by ensureHubRegistered; non-null means the channel
     * already holds this hub.
     */
    private HubActionAdapter hubAction;
    /**
     * Uid resolved at the last successful channel login; added to pay reserved data and cleared by
     * onLogout.
     */
    private String mumuUid;
    /**
     * Request id of the order most recently handed to Api.pay; onPay uses it to find the cp order
     * id, and each new order overwrites it, so one pay is tracked at a time.
     */
    private String pendingPayRequestId;
    private boolean yofunInited;

    private String getMumuAppId() {
        return getConfig("mumu_app_id");
    }

    @Override
    public String getPlatformPayType() {
        return getPlatformId();
    }

    @Override
    public void initApp(Context context) {
        super.initApp(context);
        // Marks init as done at app start, before the channel's onInit arrives.
        isSDKInitSuccess = true;
        Log.i(TAG, "initApp mumu_app_id=" + getMumuAppId());
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, SdkListener sdkListener) {
        super.onCreate(activity, savedInstanceState, sdkListener);
        // The hub is registered before Api.init so the channel has a receiver for the init result.
        ensureHubRegistered(activity);
        // A failing init is only logged; startInitSdk still runs.
        try {
            Api.getInstance().init(activity);
        } catch (Throwable e) {
            Log.e(TAG, "Api.init failed", e);
        }
        startInitSdk(activity);
    }

    /**
     * Later calls return at once, so the anonymous hub keeps the activity from the first call, and
     * onQuit finishes that activity even when a later call passed another.
     */
    private void ensureHubRegistered(final Activity activity) {
        if (hubAction != null) {
            return;
        }
        hubAction = new HubActionAdapter() {
            @Override
            public void onInit(int code, String msg) {
                yofunInited = (code == 0);
                Log.i(TAG, "onInit code=" + code + " msg=" + msg + " ok=" + yofunInited);
                // isSDKInitSuccess becomes true whatever the code; only yofunInited reflects
                // whether the code was 0.
                isSDKInitSuccess = true;
            }

            @Override
            public void onLogin(int code, String msg, UserInfo userInfo) {
                Log.i(TAG, "onLogin code=" + code + " msg=" + msg);
                // A non-zero code or a null user ends the login at once as a failure.
                if (code != 0 || userInfo == null) {
                    notifyLoginFail();
                    return;
                }
                String uid = userInfo.getUid();
                String token = userInfo.getToken();
                // Missing credentials are filled from the channel info: uid falls back to the hub
                // uid and then the channel uid, token to the channel token; an empty uid with an
                // empty hub uid thus takes the channel uid.
                try {
                    ApiInfo channelInfo = Api.getInstance().getInfo();
                    if (channelInfo != null) {
                        if (TextUtils.isEmpty(uid)) {
                            uid = channelInfo.getHubUid();
                            if (TextUtils.isEmpty(uid)) {
                                uid = channelInfo.getChannelUid();
                            }
                        }
                        if (TextUtils.isEmpty(token)) {
                            token = channelInfo.getChannelToken();
                        }
                    }
                } catch (Throwable e) {
                    // A failure reading the channel info is only logged; the values already held
                    // are checked below.
                    Log.w(TAG, "resolve login credentials from ApiInfo failed", e);
                }
                // Both uid and token must be non-empty; the log gives only their emptiness and the
                // token length, not the token.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
                    Log.e(TAG, "onLogin missing uid/token, uidEmpty=" + TextUtils.isEmpty(uid)
                            + " tokenEmpty=" + TextUtils.isEmpty(token) + " tokenLen="
                            + (token == null ? 0 : token.length()));
                    notifyLoginFail();
                    return;
                }
                mumuUid = uid;
                Log.i(TAG, "onLogin resolved uidLen=" + uid.length() + " tokenLen=" + token.length());
                // The game hears of success only after the server login in loginToYp answers.
                loginToYp(uid, token);
            }

            @Override
            public void onPay(int code, String msg, PayInfo payInfo) {
                Log.i(TAG, "onPay code=" + code + " msg=" + msg);
                // With no game listener the pay result is dropped.
                SdkListener listener = SdkCore.get().getYPSdkListener();
                if (listener == null) {
                    return;
                }
                // cpOrderId stays empty when no order is pending or its Payinfo is no longer in
                // requestPayData.
                String cpOrderId = "";
                if (!TextUtils.isEmpty(pendingPayRequestId) && requestPayData.containsKey(pendingPayRequestId)) {
                    Payinfo payinfo = requestPayData.get(pendingPayRequestId);
                    if (payinfo != null) {
                        cpOrderId = payinfo.getCpOrderId();
                    }
                }
                // 9002 is reported when the user cancels the payment
                if (code == 0) {
                    listener.onPay(SDKCode.CODE_SUCCESS, cpOrderId);
                } else if (code == 9002) {
                    listener.onPay(SDKCode.CODE_CANCEL, cpOrderId);
                } else {
                    listener.onPay(SDKCode.CODE_FAIL, cpOrderId);
                }
            }

            @Override
            public void onLogout(int code) {
                Log.i(TAG, "onLogout code=" + code);
                // Logout, from the game or the channel's own UI, drops the stored uid and runs the
                // SDK's own logout, which reports it to the game once as success.
                mumuUid = null;
                // ZRSdk.super reaches the base logout, not the override below, which would call
                // Api.logout again.
                ZRSdk.super.logout();
            }

            @Override
            public void onQuit(boolean realQuit) {
                Log.i(TAG, "onQuit realQuit=" + realQuit);
                // A quit the user backs out of does nothing.
                if (!realQuit) {
                    return;
                }
                // Removes the float view, then hands the exit to the game; without a listener the
                // captured activity is finished and the process killed.
                SdkCore.get().removeFloatView();
                SdkListener listener = SdkCore.get().getYPSdkListener();
                if (listener != null) {
                    listener.onQuit(SDKCode.CODE_SUCCESS, "");
                } else if (activity != null) {
                    activity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };
        Api.getInstance().register(hubAction);
    }

    @Override
    public void login() {
        // super.login runs first, then the privacy protocol; either onAgree or onLogin of the
        // protocol listener leads to doMumuLogin.
        super.login();
        showPrivateProtocol(new UserPrivateProtocolWebViewActivityListener() {
            @Override
            public void onAgree() {
                doMumuLogin();
            }

            @Override
            public void onLogin() {
                doMumuLogin();
            }
        });
    }

    private void doMumuLogin() {
        // Prefers getActivity(), falling back to mContext when it is an Activity; the same lookup
        // recurs in the pay, role-event, logout and quit paths.
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        // Without an activity no channel login can start, so the game gets a failed login.
        if (activity == null) {
            notifyLoginFail();
            return;
        }
        // Registers the hub here too, so login works even if onCreate has not registered it yet.
        ensureHubRegistered(activity);
        try {
            // The outcome arrives in the hub's onLogin; only a thrown error is reported here.
            Api.getInstance().login(activity);
        } catch (Throwable e) {
            Log.e(TAG, "Api.login failed", e);
            notifyLoginFail();
        }
    }

    private void loginToYp(String uid, String token) {
        // The server login body carries the channel uid and token under channel_uid and
        // channel_token.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel_uid", uid);
        params.put("channel_token", token);
        loginToYP(params, new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                Log.i(TAG, "loginToYP onSucceed");
                JSONObject obj = JSONObject.parseObject(response);
                // Only a ret of 0 counts as success; a missing or non-zero ret is a failed login.
                if (obj != null && obj.getInteger("ret") != null && obj.getInteger("ret") == 0) {
                    // Sets the login flag, stores the parsed user in AccountManager, then hands
                    // its user_id and session_id to the game.
                    SdkCore.get().setLogin(true);
                    JSONObject data = obj.getJSONObject("data");
                    SdkListener listener = SdkCore.get().getYPSdkListener();
                    com.milero.sdk.bean.UserInfo userInfo = JSONObject.parseObject(data.toJSONString(), com.milero.sdk.bean.UserInfo.class);
                    AccountManager.get().setUser(userInfo);
                    if (listener != null) {
                        listener.onLogin(SDKCode.CODE_SUCCESS, new LoginInfo(userInfo.getUser_id(), userInfo.getSession_id()));
                    }
                } else {
                    notifyLoginFail();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "loginToYP onFailed: " + msg);
                notifyLoginFail();
            }
        });
    }

    private void notifyPayFail() {
        SdkListener listener = SdkCore.get().getYPSdkListener();
        if (listener != null) {
            listener.onPay(SDKCode.CODE_FAIL, null);
        }
    }

    private void notifyLoginFail() {
        // Clears the login flag before telling the game, so a failed retry also drops an earlier
        // logged-in state.
        SdkCore.get().setLogin(false);
        SdkListener listener = SdkCore.get().getYPSdkListener();
        if (listener != null) {
            // The failure carries empty user and session ids.
            listener.onLogin(SDKCode.CODE_FAIL, new LoginInfo("", ""));
        }
    }

    @Override
    public void pay(Payinfo payinfo) {
        // super.pay runs before the order request; goods_name and productName both carry the
        // product name.
        super.pay(payinfo);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("goods_id", payinfo.getProductId());
        params.put("goods_name", payinfo.getProductName());
        params.put("productName", payinfo.getProductName());
        // Hands order creation to the base class with the Payinfo and these goods fields.
        requestOrderFromYP(payinfo, params);
    }

    @Override
    public void requestOrderResult(String requestId, String orderId, JSONObject extend) {
        // A "-1" request id or an empty order id means order creation failed; the game gets a
        // failed pay.
        if ("-1".equals(requestId) || TextUtils.isEmpty(orderId)) {
            Log.e(TAG, "requestOrderResult create order failed");
            notifyPayFail();
            return;
        }
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        // Without an activity the method returns after logging, and the game gets no pay result.
        if (activity == null) {
            Log.e(TAG, "requestOrderResult activity null");
            return;
        }
        // The Payinfo is looked up by request id; a missing entry is a failed pay.
        Payinfo payinfo = requestPayData.get(requestId);
        if (payinfo == null) {
            Log.e(TAG, "requestOrderResult missing Payinfo for " + requestId);
            notifyPayFail();
            return;
        }
        // Stored before Api.pay so the hub's onPay can map the result back to this order's cp
        // order id.
        pendingPayRequestId = requestId;
        // Converts the amount to whole hundredths (fen) with rounding, so a float product just
        // below a whole number is not truncated; an amount of 6.5 gives 650.
        int fen = Math.round(payinfo.getAmount() * 100);
        String notifyUrl = null;
        // The notify URL is read from extend as notifyUrl, then as notify_url; if both are empty
        // the PayInfo goes without one.
        if (extend != null) {
            notifyUrl = extend.getString("notifyUrl");
            if (TextUtils.isEmpty(notifyUrl)) {
                notifyUrl = extend.getString("notify_url");
            }
        }
        if (TextUtils.isEmpty(notifyUrl)) {
            Log.w(TAG, "notifyUrl empty from create_order extend");
        }

        PayInfo payInfo = new PayInfo();
        payInfo.setGameOrderId(orderId);
        String goodsId = payinfo.getProductId();
        // An empty product id becomes "goods", and an empty product name falls back to that id.
        if (TextUtils.isEmpty(goodsId)) {
            goodsId = "goods";
        }
        payInfo.setGoodsId(goodsId);
        String goodsName = payinfo.getProductName();
        payInfo.setGoodsName(TextUtils.isEmpty(goodsName) ? goodsId : goodsName);
        // One unit priced at the whole amount, so goods, order and actual price all hold the same
        // fen value.
        payInfo.setGoodsCount(1);
        payInfo.setGoodsPrice(fen);
        payInfo.setOrderPrice(fen);
        payInfo.setActualPrice(fen);
        payInfo.setCurrency("CNY");
        if (!TextUtils.isEmpty(notifyUrl)) {
            payInfo.setNotifyUrl(notifyUrl);
        }
        // Reserved holds the server order id, the cp order id and, when a channel login is held,
        // mumuUid as JSON; a failure building it is ignored and pay goes on without it.
        try {
            JSONObject ext = new JSONObject();
            ext.put("yp_order_id", orderId);
            ext.put("cp_order_id", payinfo.getCpOrderId());
            if (!TextUtils.isEmpty(mumuUid)) {
                ext.put("mumu_uid", mumuUid);
            }
            payInfo.setReserved(ext.toJSONString());
        } catch (Throwable ignored) {
        }

        // Registers only if no hub exists yet; the pay result comes back through the hub's onPay.
        ensureHubRegistered(activity);
        try {
            Log.i(TAG, "Api.pay gameOrderId=" + orderId + " fen=" + fen + " notify=" + notifyUrl);
            Api.getInstance().pay(activity, payInfo);
        } catch (Throwable e) {
            // A thrown Api.pay is reported to the game as a failure with this order's cp order id.
            Log.e(TAG, "Api.pay failed", e);
            SdkListener listener = SdkCore.get().getYPSdkListener();
            if (listener != null) {
                listener.onPay(SDKCode.CODE_FAIL, payinfo.getCpOrderId());
            }
        }
    }

    @Override
    public void enterGame(RoleInfo roleInfo) {
        super.enterGame(roleInfo);
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        // Entering the game is reported to the channel as a LOGIN_SUCCESS event.
        uploadGameEvent(activity, roleInfo, GameEventType.LOGIN_SUCCESS);
    }

    @Override
    public void roleCreate(RoleInfo roleInfo) {
        super.roleCreate(roleInfo);
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        uploadGameEvent(activity, roleInfo, GameEventType.ROLE_CREATE_SUCCESS);
    }

    @Override
    public void roleUpgrade(int level) {
        super.roleUpgrade(level);
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        // The level argument goes only to super; the event is built from the role SdkCore holds.
        uploadGameEvent(activity, SdkCore.get().getRole(), GameEventType.ROLE_UPGRADE);
    }

    private void uploadGameEvent(Activity activity, RoleInfo roleInfo, GameEventType eventType) {
        // No activity or no role means no event is sent.
        if (activity == null || roleInfo == null) {
            return;
        }
        try {
            GameEventInfo.GameEventInfoBuilder builder = new GameEventInfo.GameEventInfoBuilder()
                    .eventType(eventType)
                    .roleId(roleInfo.getRoleId())
                    .roleName(roleInfo.getRoleName())
                    .roleLevel(roleInfo.getRoleLevel())
                    .powerNum(roleInfo.getPower())
                    .serverId(roleInfo.getServerId())
                    .serverName(roleInfo.getServerName());
            // The VIP level is sent only when it parses as a long; a value such as "V3" is dropped
            // while the rest of the event still goes.
            String vipLevel = roleInfo.getVipLevel();
            if (!TextUtils.isEmpty(vipLevel)) {
                try {
                    builder.gameVipLevel(Long.parseLong(vipLevel));
                } catch (NumberFormatException ignored) {
                }
            }
            Api.getInstance().uploadGameEventInfo(activity, builder.build());
        } catch (Throwable e) {
            // Any failure building or uploading the event is logged and not passed to the game.
            Log.w(TAG, "uploadGameEventInfo failed: " + eventType, e);
        }
    }

    @Override
    public void logout() {
        // The channel answers through the hub's onLogout, which runs super.logout. Without an
        // activity, or when the channel call fails, super.logout runs here.
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        if (activity != null) {
            try {
                Api.getInstance().logout(activity);
                return;
            } catch (Throwable e) {
                Log.e(TAG, "Api.logout failed", e);
            }
        }
        super.logout();
    }

    @Override
    public void quit() {
        Activity activity = getActivity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        // With no activity quit returns without calling the game back.
        if (activity == null) {
            return;
        }
        ensureHubRegistered(activity);
        // The result comes through the hub's onQuit; if Api.quit throws, the game still receives a
        // successful quit.
        try {
            Api.getInstance().quit(activity);
        } catch (Throwable e) {
            Log.e(TAG, "Api.quit failed", e);
            SdkListener listener = SdkCore.get().getYPSdkListener();
            if (listener != null) {
                listener.onQuit(SDKCode.CODE_SUCCESS, "");
            }
        }
    }

    @Override
    public boolean hadQuitUI() {
        return true;
    }

    @Override
    public String getPlatformId() {
        return "75";
    }

    @Override
    public String getPlatformName() {
        return "mumu";
    }

    @Override
    public void handleMainThreadCallBack(int code, String result) {
    }

    @Override
    public String getPlatformVersion() {
        return "3.2.47";
    }

    @Override
    public boolean isFanchenmi() {
        return true;
    }
}
