/*
 * Each callback reports the outcome of one SDK operation as an SDKCode: success, fail or cancel.
 * onLogin also passes a LoginInfo, and four others pass a string.
 */
package com.milero.sdk.cp.listener;

import com.milero.sdk.cp.LoginInfo;
import com.milero.sdk.cp.SDKCode;

/**
 * The game's callbacks for every SDK result.
 */
public interface SdkListener {
    void onInit(SDKCode code);

    void onLogin(SDKCode code, LoginInfo info);

    void onLogout(SDKCode code);

    void onAdReward(SDKCode code, String info);

    void onCreateOrder(SDKCode code, String orderInfo);

    void onPay(SDKCode code, String result);

    void onQuit(SDKCode code, String info);
}
