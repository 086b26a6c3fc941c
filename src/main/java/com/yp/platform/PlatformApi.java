/*
 * Contract between the game and one platform adapter. The host activity forwards its lifecycle,
 * result, intent, configuration, permission and touch callbacks, and the game calls the account,
 * payment, role, ad and share methods and the identity getters. Results come back through
 * callbacks rather than return values: the SdkListener given to onCreate,
 * ProtocolListener.onFinish for the player's protocol choice, and the listeners passed to
 * isShowShareBtn and share.
 */
package com.yp.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.listener.SdkListener;

/**
 * What a platform adapter offers the game: lifecycle, account, pay, role and ad calls, and the
 * platform's identity.
 */
public interface PlatformApi {
    void initApp(Context context);

    /**
     * This is the only method that takes an SdkListener, so an adapter that reports login, pay or
     * other results later has to keep the listener from this call.
     */
    void onCreate(Activity activity, Bundle savedInstanceState, SdkListener sdkListener);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Activity activity, Intent intent);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onSaveInstanceState(Activity activity, Bundle outState);

    /**
     * Unlike the other forwarded callbacks, this one gets no Activity, so an adapter answers
     * permission results without being told which activity asked.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onDispatchTouchEvent(MotionEvent ev);

    void showProtocolDialog(Activity activity, ProtocolListener listener);

    void login();

    void logout();

    void quit();

    void pay(Payinfo payinfo);

    void enterGame(RoleInfo roleInfo);

    void roleCreate(RoleInfo roleInfo);

    void roleUpgrade(int level);

    void initAd(Activity activity);

    void showRewardAd(Activity activity);

    void showScreenAd(Activity activity);

    void showInteractionAd(Activity activity);

    void showBanerAd(Activity activity);

    void adReward();

    /**
     * The answer goes to the listener, not to a return value; NeedShareListener declares no
     * methods, so the type itself carries no callback.
     */
    void isShowShareBtn(Activity activity, NeedShareListener needShareListener);

    void share(Activity activity, String title, String sorceUrl, ShareListener shareListener);

    String getPlatformId();

    String getPlatformName();

    String getPlatformPayType();

    String getPlatformVersion();

    boolean hadQuitUI();

    boolean isFanchenmi();
}
