/*
 * Supplies empty bodies for the HubAction callbacks, so a subclass overrides only the events it
 * needs, as the hub built in ZRSdk does for init, login, pay, logout and quit.
 */
package com.lib.platform.sdk;

import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public abstract class HubActionAdapter implements HubAction {

    @Override
    public void onInit(int code, String msg) {
    }

    @Override
    public void onLogin(int code, String msg, UserInfo userInfo) {
    }

    @Override
    public void onPay(int code, String msg, PayInfo payInfo) {
    }

    @Override
    @Deprecated
    public void onSplash() {
    }

    @Override
    public void onQuit(boolean realQuit) {
    }

    @Override
    public void onLogout(int code) {
    }

    @Override
    public void onIsShowingSdkUi(boolean showing) {
    }
}
