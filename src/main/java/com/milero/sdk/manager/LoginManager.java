/*
 * Handles the SDK's own account login. doLogin sends the username and password through
 * RequestHelper together with the string "username|password", and parseLogin expects the tag it
 * receives in that same form, splitting it back into account and password to save them with the
 * session token. On success, parseLogin updates shared SdkCore state, reports the user to MutilSdk
 * and calls the caller's LoginListener. It then tells the game through the SdkCore listener,
 * waiting for real-name verification first when that is forced and the user is unverified. On
 * failure it logs the account out and shows the server's message.
 */
package com.milero.sdk.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.LoginInfo;
import com.milero.sdk.cp.SDKCode;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.login.LoginSuccessPopup;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.UserLoginRequestInfo;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;
import com.yp.mutil.MutilSdk;

import java.util.Map;

public class LoginManager {

    public static LoginManager instance;
    public static String LOGIN_TAG_NORMAL = "login_normal";
    public static String LOGIN_TAG_QUICK = "login_quick";
    public static String LOGIN_TAG_REGISTER_TO_LOGIN = "login_register_to_login";
    /**
     * Set by showLoginQuickView and cleared by releaseWelcomeView, which doLogout calls.
     */
    public LoginSuccessPopup mLoginSuccessPopup;

    //登录回调
    public interface LoginListener {
        void onComplete(boolean isSuccess);
    }

    /**
     * Listener from the latest doLogin call.
     */
    public LoginListener loginListener;

    public static LoginManager get() {
        synchronized (LoginManager.class) {
            if (instance == null) {
                instance = new LoginManager();
            }
        }
        return instance;
    }


    // 通知游戏,登录成功
    private void notifyLoginSuccess(UserInfo user) {
        // If the game has registered no SdkListener, the success is dropped silently; the game
        // otherwise receives the user id and session id.
        SdkListener listener = SdkCore.get().getYPSdkListener();
        if (listener != null) {
            listener.onLogin(SDKCode.CODE_SUCCESS, new LoginInfo(user.getUser_id(), user.getSession_id()));
        }
    }


    public void doLogin(Activity activity, String username, String password, LoginListener listener) {
        loginListener = listener;
        final Map<String, Object> map = UserLoginRequestInfo.buildParames(activity, username, password);
        // parseLogin splits this tag with a limit of 2, so a '|' inside the password survives:
        // "ann|p|w" gives account "ann" and password "p|w".
        RequestHelper.createRequest(activity, map, username + "|" + password, new HttpListener() {
            public void onSucceed(int rt, String tag, String json) {
                parseLogin(activity, tag, json, listener);
            }

            public void onFailed(int rt, String msg) {
                // A transport failure goes straight to the listener as false, without a toast or
                // any account reset.
                listener.onComplete(false);
            }
        });
    }

    /**
     * Parses the whole reply on every call; returns null when there is no msg field.
     */
    public String getContentMsg(String json) {
        JSONObject jsonObject = JSON.parseObject(json);
        String msg = jsonObject.getString("msg");
        return msg;
    }

    /**
     * The code field must be present, because the Integer from getInteger is unboxed to int.
     */
    public int getContentCode(String json) {
        JSONObject jsonObject = JSON.parseObject(json);
        return jsonObject.getInteger("code");
    }

    public void parseLogin(Activity activity, String tag, String json, LoginListener listener) {
        JSONObject jsonObject;

        // An empty or null reply counts as a failed login: it shows a toast and returns before any
        // parsing.
        if (!TextUtils.isEmpty(json)) {
            jsonObject = JSON.parseObject(json);
        } else {
            ToastUtil.show(activity, "登录异常");
            if (null != listener) {
                listener.onComplete(false);
            }
            return;
        }
        // A ret of 0 means success; any other value takes the failure branch below.
        int ret = jsonObject.getInteger("ret");
        if (ret == 0) {
            JSONObject data = jsonObject.getJSONObject("data");
            final UserInfo user = JSON.parseObject(data.toJSONString(), UserInfo.class);
            LogUtil.e("登录成功！");
            // The user is stored before the tag check, so AccountManager already holds it even
            // when that check aborts.
            AccountManager.get().setUser(user);
            String[] userinfo = tag.split("\\|", 2);
            if (userinfo.length != 2) {
                //异常情况，中断操作
                SdkCore.get().showToast("登陆后异常");
                return;
            }
            String account = userinfo[0];
            String password = userinfo[1];
            LogUtil.e("" + user.getGuid());
            AccountManager.get().saveToken(user.getSession_id());
            // Persists the user id, the account and password taken from the tag, and the session
            // token saved just above.
            AccountManager.get().saveAccount(user.getUser_id(), "", account, password, "", 0);

            // The floating view is attached and shown only when Utils allows it.
            if (Utils.isShowFloatView()) {
                SdkCore.get().addMyFloatViewToWindow();
                SdkCore.get().showFloatView();
                // Unconditional, so the marks of a previous account's unread messages go too.
                SdkCore.get().showMyFloatViewTips();
            }
            MutilSdk.get().setUserUniqueID(user.getUser_id());
            MutilSdk.get().loginReport(user.getUser_id());

            // The caller hears of success before SdkCore is marked logged in, and before the game
            // is notified.
            if (null != listener) {
                listener.onComplete(true);
            }
            SdkCore.get().setLogin(true);
            SdkCore.get().mPlatformBaseSdk.ownAccountLogin = true;
            SdkCore.get().createTimeService(activity);
            // Verification is required only when real-name auth is on, is forced, and the user's
            // is_idauth is not 1; in that case the game is notified only from onVerified.
            if (Utils.isIdauth() && Utils.isForceIdauth() && user.getIs_idauth() != 1) {
                RealNameDialog.showWithListener(activity, new RealNameDialog.VerifiedListener() {
                    @Override
                    public void onVerified() {
                        //登录成功
                        notifyLoginSuccess(user);
                    }

                });
            } else { //登录成功
                notifyLoginSuccess(user);
            }
        } else {
            // Clears the stored account and the SDK login flag, so a failed attempt never leaves
            // an earlier session marked as logged in.
            if (null != listener) {
                listener.onComplete(false);
            }
            AccountManager.get().logout();
            SdkCore.get().setLogin(false);
            SdkCore.get().showToast(jsonObject.getString("msg"));
        }
    }


    /**
     * Nulling the reference after dismissal makes a second call a no-op.
     */
    public void releaseWelcomeView() {
        if (mLoginSuccessPopup != null) {
            mLoginSuccessPopup.dismissNow();
            mLoginSuccessPopup = null;
        }
    }


    /**
     * Dismisses the welcome popup, clears the own-account flag and reports the logout to the game
     * with CODE_SUCCESS.
     */
    public void doLogout(final Activity activity) {
        releaseWelcomeView();
        SdkCore.get().mPlatformBaseSdk.ownAccountLogin = false;
        SdkCore.get().getYPSdkListener().onLogout(SDKCode.CODE_SUCCESS);
    }

    /**
     * The dismiss callback is empty, so the reference stays set until releaseWelcomeView clears
     * it.
     */
    public void showLoginQuickView(Activity activity) {
        mLoginSuccessPopup = LoginSuccessPopup.show(activity, new LoginSuccessPopup.DismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }


}
