/*
 * Abstract base for a platform adapter that implements the PlatformApi lifecycle and game hooks,
 * mostly by logging and by forwarding some calls to SdkCore and MutilSdk. Subclasses supply the
 * platform name, id and pay type and handle results in requestOrderResult and
 * handleMainThreadCallBack. Order creation runs as follows: requestOrderFromYP stores the Payinfo
 * under a timestamp request id, then signs and posts the parameters. The response goes to a
 * main-looper Handler, which parses it and calls requestOrderResult with the request id, order id
 * and extend object, or with "-1" on any failure. onCreate must run first, because requests and
 * showPrivateProtocol use the mContext it sets.
 */
package com.yp.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.db.OrderManager;
import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.user.UserPrivateProtocolWebViewActivity;
import com.milero.sdk.user.UserPrivateProtocolWebViewActivityListener;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;
import com.yp.mutil.MutilSdk;
import com.yp.mutilbase.RoleReportInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class PlatformBaseSdk implements PlatformApi {
    /**
     * These codes are final with constant initializers, so they can serve as switch case labels in
     * handler even though they are instance fields.
     */
    public final int PLATFORM_HANDLER_PAY_REQUEST_ORDER = 0x8001;

    /**
     * START_INIT is posted by startInitSdk and CALLBACK by sendMessage; the handler tells them
     * apart by msg.what.
     */
    public final int PLATFORM_HANDLER_START_INIT = 0x6001;
    public final int PLATFORM_HANDLER_CALLBACK = 0x7001;
    /**
     * Null until onCreate runs; it then holds the Activity passed in, which requests and
     * startActivity use.
     */
    public Context mContext;
    /**
     * Written on the main thread by the START_INIT case with the result of SdkCore.initSdk.
     */
    public boolean isSDKInitSuccess = false;
    /**
     * Keyed by the request id made in requestOrderFromYP, so a subclass can find the Payinfo again
     * from the requestId given to requestOrderResult; this class only adds entries.
     */
    public Map<String,Payinfo> requestPayData=new HashMap<>();

    @Override
    public void login() {

        log("[platform]:login");
    }

    @Override
    public void onPause(Activity activity) {
        log("[platform]:onPause");
        // Resume and pause are both forwarded to MutilSdk, so overrides should call super to keep
        // it informed.
        MutilSdk.get().onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        log("[platform]:onStop");
    }

    @Override
    public void onRestart(Activity activity) {
        log("[platform]:onRestart");
    }

    @Override
    public void onDestroy(Activity activity) {
        log("[platform]:onDestroy");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("[platform]:onActivityResult");
        // Forwarded so SdkCore receives activity results for flows it started.
        SdkCore.get().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        log("[platform]:onNewIntent");
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        log("[platform]:onConfigurationChanged");
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, SdkListener sdkListener) {
        this.mContext = activity;
        log("[platform]:onCreate");

        // SdkCore gets this adapter before the game listener is attached.
        SdkCore.get().onCreate(activity, this);
        SdkCore.get().setYPSdkListener(sdkListener);
    }

    @Override
    public void showProtocolDialog(Activity activity, ProtocolListener listener) {
        SdkCore.get().showProtocolDialog(activity, listener);
    }

    public void openPrivacyPolicy() {

    }

    /**
     * The activity argument is not used; init runs later on the main looper, using SdkCore's game
     * activity.
     */
    public void startInitSdk(Activity activity) {
        handler.sendEmptyMessage(PLATFORM_HANDLER_START_INIT);
    }

    /**
     * Always called on the main thread; a failure arrives as requestId "-1", orderId "" and extend
     * null.
     */
    public abstract void requestOrderResult(String requestId, String orderId, JSONObject extend);

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        log("[platform]:onSaveInstanceState");
    }

    @Override
    public void isShowShareBtn(Activity activity, NeedShareListener needShareLisener) {
        log("[platform]:isShowShareBtn");
    }

    @Override
    public void pay(Payinfo payinfo) {
        log("[platform]:pay:" + payinfo.getAmount());
    }

    @Override
    public void initApp(Context context) {
        log("[platform]:initApp");

        SdkCore.get().initApp(context);
        //初始化MutilSdk
        MutilSdk.get().initApp(context,Utils.isUseJrtt());
    }

    @Override
    public void roleCreate(RoleInfo roleInfo) {
        log("[platform]:createrole:" + roleInfo.getRoleName());
    }

    @Override
    public void roleUpgrade(int level) {
        log("[platform]:leveup:" + level);

        // The new level goes to SdkCore first and then to MutilSdk.
        SdkCore.get().updateRoleLevel(level);

        MutilSdk.get().levelup(level);
    }

    @Override
    public void initAd(Activity activity) {
        log("[platform]:initAd");
    }

    @Override
    public void showRewardAd(Activity activity) {
        log("[platform]:showRewardAd");
    }

    @Override
    public void showScreenAd(Activity activity) {
        log("[platform]:showScreenAd");
    }

    @Override
    public void showInteractionAd(Activity activity) {
        log("[platform]:showInteractionAd");
    }

    @Override
    public void showBanerAd(Activity activity) {
        log("[platform]:showBanerAd");
    }

    /** Set by LoginManager while a player is logged in with the SDK's own account. */
    public boolean ownAccountLogin = false;

    public boolean isOwnAccountLogin() {
        return ownAccountLogin;
    }

    public Activity getActivity() {
        return SdkCore.get().getGameActivity();
    }

    public UserInfo getUserInfo() {
        return AccountManager.get().getUser();
    }

    /**
     * The params map passed in is changed in place and then sent. The request id is the current
     * time in milliseconds, so two calls in the same millisecond share a key, and the later
     * Payinfo replaces the earlier one in requestPayData.
     */
    public void requestOrderFromYP(final Payinfo payinfo, Map<String, Object> params) {


        final String api = HttpConstants.SERVER();

        final String requestId = "" + System.currentTimeMillis();

        requestPayData.put(requestId,payinfo);

        // The timestamp is in seconds, e.g. 12345678 ms gives "12345".
        String ts = System.currentTimeMillis() / 1000 + "";

        CommonRequestInfo.addParams(params, mContext, ts, "");

        params.put("request_id", requestId);
        // Resolves to the platform name plus "_create_order", so each subclass reaches its own
        // server endpoint.
        params.put("apitype", getCreateOrderApiType());
        params.put("user_id", getUserInfo().getUser_id());

        params.put("money", payinfo.getAmount() + "");
        params.put("app_order_id", payinfo.getCpOrderId());
        params.put("channel_id", getPlatformId());

        params.put("server_id", payinfo.getServerId());
        params.put("server_name", payinfo.getServerName());

        params.put("role_id", payinfo.getRoleId());
        params.put("role_name", payinfo.getRoleName());

        params.put("role_level", payinfo.getRoleLevel());
        params.put("app_data", payinfo.getExtend());
        params.put("pay_type", getPlatformPayType());
        params.put("goods_name", payinfo.getProductName());
        params.put("goods_id", payinfo.getProductId());

        // The signature covers every field put so far; any field added after this point would not
        // be signed.
        String sign = CommonRequestInfo.createSign(params);

        params.put("sign", sign);

        StringBuilder buffer = new StringBuilder();
        buffer.append("[platform]:requestOrderFromYP url=" + api);

        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                buffer.append("\n  ")
                        .append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        log(buffer.toString());
        // The response is not handled here; the listener only hands it to the main-looper handler.
        RequestHelper.createRequest(api, params, "", getActivity(), new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String returnData) {
                // Only what == 0 is forwarded; a success callback with any other what value
                // produces no requestOrderResult at all.
                if (what == 0) {
                    Message msg = Message.obtain();
                    msg.what = PLATFORM_HANDLER_PAY_REQUEST_ORDER;
                    msg.obj = returnData;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(int what, String returnData) {
                // May run off the main thread; the failure is reported from the main looper.
                handler.post(() -> requestOrderResult("-1", "", null));
            }
        });
    }

    public void bindDouYin() {

    }

    public void checkDelayOrder() {
        // Asks SdkCore to check pending payments with a delay argument of 60.
        SdkCore.get().checkPayDelay(60);
    }


    public void checkImediatelyOrder() {
        SdkCore.get().checkPayDelay(60);
        Message message = Message.obtain();
        // After scheduling the delayed check, SdkCore's handler also gets an immediate-check
        // message 3000 ms later.
        message.what = SdkCore.HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY;
        SdkCore.get().getHandler().sendMessageDelayed(message, 3000);
    }

    /**
     * A record is stored only when the amount reaches the JRTT report limit, e.g. with a limit of
     * 6 an amount of 6 is stored and a delayed check is scheduled, while 5 is skipped.
     */
    public void addOrderRecod(Payinfo info) {
        OrderManager.ReportInfo reportInfo = new OrderManager.ReportInfo();
        reportInfo.setUserId(AccountManager.get().getUid());
        reportInfo.setCpOrderId(info.getCpOrderId());
        reportInfo.setProductName(info.getProductName());
        reportInfo.setProductId(info.getProductId());
        // Product type and pay type are fixed strings, not taken from the Payinfo.
        reportInfo.setProductType("gift");
        reportInfo.setPayType("empty");

        reportInfo.setMoney(info.getAmount());

        int jrttLimit = Utils.getJRTTReportLimit();
        if (info.getAmount() >= jrttLimit) {
            OrderManager.get().addOrder(reportInfo);
            SdkCore.get().checkPayDelay(60);
        }
    }

    @Override
    public void enterGame(RoleInfo roleInfo) {
        log("[platform]:setRole");
        SdkCore.get().setRole(roleInfo);

        // The role is sent to SdkCore as given and to MutilSdk as a RoleReportInfo that also
        // carries the account uid.
        RoleReportInfo roleReportInfo = new RoleReportInfo();
        roleReportInfo.setRoleLevel(roleInfo.getRoleLevel());
        roleReportInfo.setRoleId(roleInfo.getRoleId());
        roleReportInfo.setRoleName(roleInfo.getRoleName());
        roleReportInfo.setUserId(AccountManager.get().getUid());
        roleReportInfo.setServerId(roleInfo.getServerId());
        roleReportInfo.setServerName(roleInfo.getServerName());

        MutilSdk.get().enterServer(roleReportInfo);
    }

    @Override
    public void adReward() {
        log("[platform]:adReward");
    }

    @Override
    public void onDispatchTouchEvent(MotionEvent ev) {

    }

    /**
     * Unlike order creation, no request id is added and the listener gets the raw response
     * directly, without going through handler.
     */
    public void loginToYP(Map<String, Object> params, final HttpListener listener) {
        final String api = HttpConstants.SERVER();

        String ts = System.currentTimeMillis() / 1000 + "";

        CommonRequestInfo.addParams(params, mContext, ts, "");

        params.put("apitype", getPlatformName() + "_platform_login");
        params.put("channel_id", getPlatformId());
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        RequestHelper.createRequest(api, params, "", getActivity(), listener);
    }

    public String getCreateOrderApiType() {
        return getPlatformName() + "_create_order";
    }

    public Map<String, Object> getSDKConfigInfo() {
        return getSDKCoreInfo().getConfig();
    }

    public AppInfo getSDKCoreInfo() {
        return SdkCore.get().getAppInfo();
    }

    public int getScreenOrientation(Activity activity) {
        // Returns 0 for landscape and 1 for anything else.
        if (DeviceUtil.isLanscape(activity)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Bound to the main looper, so every case, and every requestOrderResult and
     * handleMainThreadCallBack call made from it, runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            log("[platform]:handler msg what=0x" + Integer.toHexString(msg.what) + " arg1=" + msg.arg1 + " obj=" + (msg.obj == null ? "null" : msg.obj));
            switch (msg.what) {
                case PLATFORM_HANDLER_START_INIT:
                    Activity activity = SdkCore.get().getGameActivity();
                    isSDKInitSuccess = SdkCore.get().initSdk(activity, DeviceUtil.isLanscape(activity), getPlatformId());
                    break;
                case PLATFORM_HANDLER_PAY_REQUEST_ORDER:

                    String response = (String) msg.obj;
                    log("[platform]:requestOrderFromYP response raw=" + response);

                    try {
                        // A body that is not a JSON object makes parsing or the getInteger call
                        // throw, which the catch reports as a failure.
                        JSONObject obj = JSON.parseObject(response);
                        // A missing "ret" unboxes null and throws; the catch below reports it as
                        // a failure.
                        int ret = obj.getInteger("ret");
                        if (ret == 0) {
                            // Without a request_id the caller gets a toast and the failure result.
                            if (!obj.containsKey("request_id")) {
                                ToastUtil.show(mContext, "no request id");
                                log("[platform]:requestOrderFromYP response missing request_id");
                                requestOrderResult("-1", "", null);
                                return;
                            }
                            // The request id echoed by the server is passed back so the subclass
                            // can match it with requestPayData.
                            String requestId = obj.getString("request_id");

                            JSONObject data = obj.getJSONObject("data");

                            String orderId = null;
                            if (data != null) {
                                // With no data object, orderId stays null and is passed on as
                                // null.
                                orderId = data.getString("order_id");
                            }

                            // When data has no "extend" object, all of data's fields are copied
                            // into extend instead. Without data, extend stays null.
                            JSONObject extend = null;
                            if (data != null && data.containsKey("extend")) {
                                extend = data.getJSONObject("extend");
                            }
                            // This also covers an "extend" key whose value is null, which falls
                            // back to the copy. For example, data {"order_id":"A1","k":"v"} with
                            // no extend gives extend {"order_id":"A1","k":"v"}.
                            if (extend == null && data != null) {
                                extend = new JSONObject();
                                for (String key : data.keySet()) {
                                    extend.put(key, data.get(key));
                                }
                            }

                            log("[platform]:requestOrderFromYP response ok request_id=" + requestId + " order_id=" + orderId + " data=" + data + " extend=" + extend);

                            requestOrderResult(requestId, orderId, extend);
                        } else {

                            log("[platform]:requestOrderFromYP response ret!=0 content=" + response);
                            requestOrderResult("-1","",null);

                        }

                    } catch (Exception e) {
                        log("[platform]:requestOrderFromYP response parse error content=" + response);
                        e.printStackTrace();
                        requestOrderResult("-1", "", null);
                    }




                    break;
                case PLATFORM_HANDLER_CALLBACK:
                    // arg1 carries the code and obj the string, as packed by sendMessage.
                    handleMainThreadCallBack(msg.arg1, (String) msg.obj);
                    break;
            }
        }
    };

    public abstract void handleMainThreadCallBack(int code, String result);

    /**
     * Lets any thread pass a code and reason to handleMainThreadCallBack, which then runs on the
     * main thread.
     */
    public void sendMessage(int code, String reson) {
        Message msg = Message.obtain();
        msg.what = PLATFORM_HANDLER_CALLBACK;
        msg.obj = reson;
        msg.arg1 = code;
        handler.sendMessage(msg);
    }

    public void log(String s) {
        // Every log line in this class is written at error level through LogUtil.
        LogUtil.e(s);
    }

    @Override
    public void share(Activity activity, String title, String sorceUrl, ShareListener shareListener) {
        log("[platform]:share");
    }

    @Override
    public void quit() {
        log("[platform]:quit");
    }

    @Override
    public void logout() {
        log("[platform]:logout");
        // Logout is forwarded to SdkCore.
        SdkCore.get().logout();
    }

    @Override
    public void onResume(Activity activity) {

        log("[platform]:onResume");
        MutilSdk.get().onResume(activity);
    }

    @Override
    public void onStart(Activity activity) {
        log("[platform]:onStart");
    }

    public void showPrivateProtocol(UserPrivateProtocolWebViewActivityListener listener) {
        // Opens the bundled protocol.html asset, titled by the ppa_comment_private_title string
        // resource; nothing starts if createIntent returns null.
        Intent intent = UserPrivateProtocolWebViewActivity.createIntent(mContext, "file:///android_asset/protocol.html", ResourceUtil.getString(mContext, "ppa_comment_private_title"), listener);
        if (intent != null) {
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("[platform]:onRequestPermissionsResult");
    }

    public String getConfig(String key) {
        // Reads a manifest meta-data value for key from the application that SdkCore holds.
        return Utils.getMetaData(SdkCore.get().getApp(), key);
    }
    /**
     * Returns the same object as getSDKCoreInfo.
     */
    public AppInfo getAppInfo(){
        return SdkCore.get().getAppInfo();
    }
}
