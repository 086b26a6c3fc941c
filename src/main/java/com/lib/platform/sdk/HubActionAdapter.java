package com.lib.platform.sdk;

import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

/**
 * Empty bodies for every HubAction callback, so a subclass overrides only the events it needs and
 * all others are ignored.
 */
public abstract class HubActionAdapter implements HubAction {

    @Override
    public void onInit(int i, String s) {
    }

    @Override
    public void onLogin(int i, String s, UserInfo userInfo) {
    }

    @Override
    public void onPay(int i, String s, PayInfo payInfo) {
    }

    @Override
    @Deprecated
    public void onSplash() {
    }

    @Override
    public void onQuit(boolean b) {
    }

    @Override
    public void onLogout(int i) {
    }

    @Override
    public void onIsShowingSdkUi(boolean b) {
    }
}
