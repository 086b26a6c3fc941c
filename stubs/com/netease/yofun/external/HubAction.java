/*
 * Stand-in for the channel SDK's callback interface (the channel's sign-in and billing service).
 */
package com.netease.yofun.external;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public interface HubAction {
    void onInit(int code, String msg);

    void onLogin(int code, String msg, UserInfo userInfo);

    void onPay(int code, String msg, PayInfo payInfo);

    @Deprecated
    void onSplash();

    void onQuit(boolean realQuit);

    void onLogout(int code);

    void onIsShowingSdkUi(boolean showing);
}
