/*
 * Stand-in for the channel SDK (the channel's sign-in and billing service), which is not part of
 * this project. It answers through the registered HubAction: init succeeds, login signs in a
 * channel user of its own (or the one a test's own call sets), pay answers unpaid unless a test's
 * own call sets another result, logout and quit succeed, the channel logo step runs at once, and
 * game events are kept.
 */
package com.netease.yofun.external;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.netease.yofun.external.data.ApiInfo;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Api {

    private static final String TAG = "ChannelApi";
    /** The code of a pay that was not paid. */
    public static final int PAY_UNPAID = 1;

    private static Api instance;

    private HubAction hubAction;
    private ApiInfo info;
    private int payResult = PAY_UNPAID;
    private PayInfo lastPay;
    private UserInfo loginUser;
    private ApiInfo loginInfo;
    private final List<GameEventInfo> events = new ArrayList<GameEventInfo>();

    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    public void applicationAttach(Context context) {
        Log.i(TAG, "applicationAttach");
    }

    public void applicationCreate(Context context) {
        Log.i(TAG, "applicationCreate");
    }

    public void register(HubAction hubAction) {
        this.hubAction = hubAction;
    }

    public void init(Activity activity) {
        hubAction.onInit(0, "ok");
    }

    public void displayChannelLogo(Activity activity, int type, Runnable next) {
        next.run();
    }

    public void login(Activity activity) {
        String uid = "ch" + Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE, 36);
        String token = UUID.randomUUID().toString();
        info = loginInfo != null ? loginInfo : new ApiInfo(uid, uid, token);
        hubAction.onLogin(0, "ok", loginUser != null ? loginUser : new UserInfo(uid, token));
    }

    /** For a test's own call only: later logins answer with this user and info (null: a new user). */
    public void setLoginAnswer(UserInfo user, ApiInfo apiInfo) {
        loginUser = user;
        loginInfo = apiInfo;
    }

    public ApiInfo getInfo() {
        return info;
    }

    public void pay(Activity activity, PayInfo payInfo) {
        lastPay = payInfo;
        Log.i(TAG, "pay " + payInfo + " -> " + payResult);
        hubAction.onPay(payResult, payResult == 0 ? "paid" : "unpaid", payInfo);
    }

    /** For a test's own call only: the code that later pays answer with (0 is paid). */
    public void setPayResult(int code) {
        payResult = code;
    }

    /** The last pay request, for a test to read. */
    public PayInfo getLastPay() {
        return lastPay;
    }

    public void logout(Activity activity) {
        info = null;
        hubAction.onLogout(0);
    }

    public void quit(Activity activity) {
        hubAction.onQuit(true);
    }

    public void uploadGameEventInfo(Activity activity, GameEventInfo eventInfo) {
        Log.i(TAG, "uploadGameEventInfo " + eventInfo);
        events.add(eventInfo);
    }

    /** The game events received so far, oldest first. */
    public List<GameEventInfo> getEvents() {
        return events;
    }
}
