/*
 * Singleton façade that connects a game to the SDK's account, payment, anti-addiction and
 * reporting features. initSdk reads app meta-data, sets up the image loader, then starts the OAID
 * lookup, the pending-order check, the remote config request and the announcement fetch; login
 * picks auto-login or a UserActivity page; pay runs an underage check and a coupon fetch before
 * opening PayActivity. Network and SDK callbacks post message codes to YPSdkHandler, which runs UI
 * work on the main looper. setYPSdkListener and onCreate have to run before initSdk, because
 * initSdk calls the listener without a null check and uses mActivity and mPlatformBaseSdk.
 */
package com.milero.sdk.cp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.milero.sdk.db.AccountDb;
import com.milero.sdk.db.OrderManager;
import com.milero.sdk.bean.AnnouncementInfo;
import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.config.YPStyle;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.dialog.AntiAddictionDialog;
import com.milero.sdk.floatview.MyFloatView;
import com.milero.sdk.floatwindow2.FloatWindowManager;
import com.milero.sdk.floatwindow2.ScreenHelper;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.CouponManager;
import com.milero.sdk.manager.InstallGameManager;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.manager.MarqueeViewManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.param.CheckindulgeRequestInfo;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.param.InitRequestInfo;
import com.milero.sdk.param.LogRequestInfo;
import com.milero.sdk.pay.PayActivity;
import com.milero.sdk.services.GameTimeService;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.MsgDialog;
import com.milero.sdk.view.dialog.ProtocolDialog;
import com.milero.sdk.view.dialog.ProtocolDialogListener;
import com.milero.sdk.view.dialog.UpdateDialog;
import com.yp.mutil.MutilSdk;
import com.yp.mutilbase.PayReportInfo;
import com.yp.platform.PlatformBaseSdk;
import com.yp.platform.ProtocolListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkCore {

    /**
     * Shared instance created lazily by get(); every piece of SDK state below hangs off this one
     * object.
     */
    public static SdkCore instance;
    public boolean isLogin = false;
    /**
     * Binder handle set in onServiceConnected and cleared on disconnect or in destroyTimeService;
     * while it is null, startTimeService and stopTimeService do nothing.
     */
    public GameTimeService.HeartbeatControl gameTimeService;
    /**
     * Game activity stored by onCreate; used for dialogs, intents, resource lookups, and as the
     * activity the handler captures on its first creation.
     */
    public Activity mActivity;
    public Context app;
    /**
     * Built in initSdk from manifest meta-data; requestConfig later stores the server config map
     * in it, and getAppInfo falls back to AppInfo.getAppinfo when it is null.
     */
    public AppInfo appInfo;
    public PlatformBaseSdk mPlatformBaseSdk;
    /**
     * Set by setRole and cleared by login and logout; updateRoleLevel does nothing while it is
     * null.
     */
    public RoleInfo mRoleInfo;
    public MyFloatView mMyFloatView;
    public YPSdkHandler mYingpaiSdkHandler;
    public SdkListener mYPSdkListener;
    /**
     * Payment request held between pay() and openPayPage(); cleared once PayActivity has been
     * started.
     */
    public Payinfo mPayinfo;
    /**
     * Non-null once a bind has been requested, so createTimeService will not bind a second time
     * before destroyTimeService clears it.
     */
    public GameTimeServiceConnection mGameTimeServiceConnection;
    /**
     * Kept so that at most one permission dialog is open and the grant path in
     * onRequestPermissionsResult can dismiss it.
     */
    public CommonDialog mPermissionDialog;
    /**
     * Set by setRole; logout checks it to decide whether to upload the leave-server record.
     */
    public boolean isEnterServer = false;
    public UpdateDialog updateView;
    /**
     * Filled by requestNotify; when several popups match, the last one processed is the one kept.
     */
    public AnnouncementInfo mAnnouncementInfo;
    /**
     * Static, so it survives a new SdkCore; set true by valid meta-data and by a successful config
     * reply, and false on any config failure; login refuses to continue while it is false.
     */
    public static boolean isInitSuccess = false;
    /**
     * Taken from the "zr_oaid" preference or from the MdidSdkHelper callback; it stays empty when
     * neither supplies a value.
     */
    public static String oaid = "";
    /**
     * Static guard so logStart sends its event request at most once per process.
     */
    public static boolean isLogStart = false;
    /**
     * Marks the forced-permission step as passed so login does not enter it again.
     */
    public boolean isDevicePermission = false;
    /**
     * Message codes dispatched by YPSdkHandler.handleMessage, which compares them with ==, so each
     * value must stay distinct; 4096 is 0x1000 and does not clash with the 0x10xx codes that
     * follow.
     */
    public static int HANDLER_CODE_LOG_START = 4096, HANDLER_CODE_SHOW_SUCCESS_VIEW = 0x1001, HANDLER_CODE_SHOW_ANTIADDICTION = 0x1002, HANDLER_CODE_REQUEST_PERMISSION = 0x1003, HANDLER_CODE_SHOW_TOAST = 0x1004,
            HANDLER_CODE_SHOW_TOAST_YOUKE = 0x1005, HANDLER_CODE_SHOW_CHECK_ORDER = 0x1006, HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY = 0x1007, HANDLER_CODE_SHOW_IDAUTH = 0x1008, HANDLER_CODE_REALNAME_QUERY = 0x1009,
            HANDLER_CODE_SHOW_EXIT = 0x1010, HANDLER_CODE_SHOW_LOGIN_VIEW = 0x1011, HANDLER_CODE_GET_COUPON_PAY = 0x1013, HANDLER_CODE_MSG_MARQUEEVIEW = 0x1021, HANDLER_CODE_MSG_QUIT = 0x1022, HANDLER_CODE_MSG_DIALOG = 0x1023;

    /**
     * Synchronized so two threads calling get() at the same time cannot create two instances.
     */
    public static synchronized SdkCore get() {
        if (null == instance) {
            instance = new SdkCore();
        }
        return instance;
    }

    /**
     * Has to run before initSdk, login and pay, which all dereference mActivity and
     * mPlatformBaseSdk.
     */
    public void onCreate(Activity activity, PlatformBaseSdk platformBaseSdk) {
        this.mActivity = activity;
        this.mPlatformBaseSdk = platformBaseSdk;
    }

    public void initApp(Context app) {
        this.app = app;
    }

    /**
     * Stops the heartbeat before unbinding. If unbindService throws, for example because the
     * service was never bound, the catch still clears both fields so a later createTimeService can
     * bind again.
     */
    public void destroyTimeService(Activity activity) {
        if (mGameTimeServiceConnection != null) {
            try {
                stopTimeService();
                activity.unbindService(mGameTimeServiceConnection);
                gameTimeService = null;
                mGameTimeServiceConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
                gameTimeService = null;
                mGameTimeServiceConnection = null;
            }
        }
    }

    /**
     * Binds only when neither a handle nor a pending connection exists; the heartbeat starts later
     * and asynchronously, in onServiceConnected.
     */
    public void createTimeService(Activity activity) {
        if (gameTimeService == null && mGameTimeServiceConnection == null) {
            mGameTimeServiceConnection = new GameTimeServiceConnection();
            activity.bindService(new Intent(activity, GameTimeService.class), mGameTimeServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /****
     * sdk初始化，结果通过SdkListener.onInit回调，返回码在SDKCode中
     *
     * @param activity，游戏的主activity
     **/
    public boolean initSdk(Activity activity, boolean isDebug, String channel) {
        LogUtil.e("初始化yj");
        // The cutout mode is applied first, before any SDK view is created on this activity.
        setUserNontchArea(activity);
        // Creates the handler early, because every showToast overload sends straight through
        // mYingpaiSdkHandler and would fail without it.
        getHandler();
        AccountDb accountDb = new AccountDb(activity);
        AccountManager.get().setDbAccount(accountDb);
        // Reset first, so a repeated initSdk call that fails leaves the flag false.
        isInitSuccess = false;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Meta-data values are turned into strings by concatenation before the emptiness check
            // below.
            String gameId = appInfo.metaData.get("s_appid") + "";
            String gameKey = appInfo.metaData.get("s_appkey") + "";
            String advertiser_id = appInfo.metaData.get("s_adid") + "";
            HttpConstants.isDebug();

            if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameKey)) {
                SdkCore.get().showToast("未配置gameid，或者gamekey");
                isInitSuccess = false;
            } else {
                isInitSuccess = true;
                this.appInfo = new AppInfo(gameId, gameKey, isDebug, "1.0.6", advertiser_id, "3.0.2", channel);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Clears the stored game start time for each initialisation.
        SharePrefUtil.putLong("key_start_game_time", 0);

        // On failure the listener gets CODE_FAIL and none of the later setup (image loader, OAID,
        // orders, config) runs.
        if (!isInitSuccess) {
            mYPSdkListener.onInit(SDKCode.CODE_FAIL);
            return false;
        }

        // Image loader: 512x512 limit for memory-cached images, 5 loader threads at reduced
        // priority, a 2 MB memory cache, and a disk cache of 50 MB or 100 files. LIFO order means
        // the most recently requested image loads first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity).memoryCacheExtraOptions(512, 512)
                .threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100) //缓存的文件数量
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);

        // setOaid and the config success path can each post HANDLER_CODE_LOG_START, and login
        // calls logStart directly; isLogStart makes every call after the first a no-op.
        setOaid();
        // Resumes any pending order check left from an earlier session before config is fetched.
        checkOrder();
        requestConfig(false);
        requestNotify();

        MutilSdk.get().onCreateActivity(mActivity);
        return true;
    }

    private void setUserNontchArea(Activity activity) {
        // Applies only on API 28 (P) and above; short-edges mode lets the window draw into the
        // display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LogUtil.dwithLine("允许页面延伸到刘海区域");
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Fetches popups and handles the reply only when ret is 0. Each entry whose game_id is this
     * app's id or "0" gets a fresh AnnouncementInfo marked to show, replacing the previous one.
     * Example: popups [{game_id:"0"}, {game_id:"other"}] keep the first entry, since "other" is
     * skipped. A null entry stops the loop, and parse errors are only printed.
     */
    private void requestNotify() {
        RequestHelper.createAnnouncementRequest(new HttpListener() {
            @Override
            public void onSucceed(int status, String requestId, String json) {
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                try {
                    JSONObject jsonObject = JSON.parseObject(json);
                    int ret = jsonObject.getInteger("ret");
                    if (ret == 0) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("popup");
                        for (Object item : jsonArray) {
                            JSONObject obj = (JSONObject) item;
                            if (obj == null) {
                                break;
                            }
                            String gameId = obj.getString("game_id");
                            String title = obj.getString("title");
                            String content = obj.getString("content");
                            if (!appInfo.getAppId().equals(gameId) && !"0".equals(gameId)) {
                                continue; // another game's popup must not replace this game's
                            }
                            mAnnouncementInfo = new AnnouncementInfo();
                            // Only this app's id or "0" reaches this point, so one of the two
                            // setShow(true) calls below applies to every stored announcement.
                            if (!TextUtils.isEmpty(gameId) && appInfo.getAppId().equals(gameId)) {
                                mAnnouncementInfo.setShow(true);
                            }

                            if ("0".equals(gameId)) {
                                mAnnouncementInfo.setShow(true);
                            }

                            mAnnouncementInfo.setTitle(title);
                            mAnnouncementInfo.setContent(content);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int errno, String msg) {
                LogUtil.e("获取公告失败");
            }
        });
    }

    /**
     * Order of checks: stop the previous session's heartbeat and drop its role, send the start
     * event, then the forced-permission gate, the init gate and the config gate, and only then
     * choose a login path.
     */
    public void login() {
        destroyTimeService(mActivity);
        mRoleInfo = null;
        logStart();

        if (HttpConstants.isDebug()) {
            showToast("正在使用测试服");
        }

        // getPermission sets isDevicePermission and calls login again, so the second pass skips
        // this branch.
        if (Utils.isForcePermission() && !isDevicePermission) {
            getPermission(mActivity);
            return;
        }

        // requestConfig(true) calls login again by itself once the config reply succeeds.
        if (!isInitSuccess) {
            showToast(getString("ppa_core_init_fail_to_restart"));
            requestConfig(true); // 再次进行初始化
            return;
        }

        if (SdkCore.get().getAppInfo().getConfig() == null) {
            showToast(getString("ppa_core_init_fail_to_check_conf"));
            return;
        }


        // With saved accounts, an explicit earlier logout opens the login page. Otherwise the
        // first saved account is logged in with its stored password.
        List<String> data = AccountManager.get().getAccounts();
        if (data.size() > 0) {
            if (AccountManager.get().isLogout()) {
                Intent intent = UserActivity.createIntent(mActivity, DialogPage.LoginView);
                mActivity.startActivity(intent);
            } else {
                String account = data.get(0);
                String password = AccountManager.get().getPassword(account);
                LoginManager.get().doLogin(mActivity, account, password, new LoginManager.LoginListener() {

                    @Override
                    public void onComplete(boolean success) {
                        // Results go through the handler so the UI work runs on the main looper.
                        // On success the quick success view shows first, and the real-name check
                        // follows 6000 ms later; on failure the login page opens.
                        if (success) {
                            List<String> data = AccountManager.get().getAccounts();
                            Message msg = Message.obtain();
                            msg.what = HANDLER_CODE_SHOW_SUCCESS_VIEW;
                            msg.obj = data.get(0);
                            getHandler().sendMessage(msg);

                            Message msg1 = Message.obtain();
                            msg1.what = SdkCore.HANDLER_CODE_SHOW_IDAUTH;
                            getHandler().sendMessageDelayed(msg1, 6000);
                        } else {
                            getHandler().sendEmptyMessage(SdkCore.HANDLER_CODE_SHOW_LOGIN_VIEW);
                        }
                    }
                });
            }
        } else {
            // No saved account: a stored phone account (readUserInfo(2)) opens LoginView;
            // otherwise quick registration opens if it is enabled, and phone registration if not.
            Activity activity = null;
            DialogPage dialogPage = DialogPage.RegisterPhoneView;

            String phoneAccount = Utils.readUserInfo(2);
            if (!TextUtils.isEmpty(phoneAccount)) {
                activity = mActivity;
                dialogPage = DialogPage.LoginView;
            } else {
                if (Utils.isQuickRegisterValid()) {
                    activity = mActivity;
                    dialogPage = DialogPage.RegisterQuickView;
                } else {
                    activity = mActivity;
                    dialogPage = DialogPage.RegisterPhoneView;
                }
            }

            Intent intent = UserActivity.createIntent(activity, dialogPage);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Marks permission as granted and re-enters login, which then moves past the forced-permission
     * check.
     */
    private void getPermission(final Activity activity) {
        isDevicePermission = true;
        login();
    }

    /**
     * 显示权限拒绝对话框
     */
    private void showPermissionDialog() {
        // Shown only while permission is not granted and no dialog is already open. The left
        // button reports a quit to the game and ends the process. The right button dismisses the
        // dialog and clears the field, so a later denial can show it again.
        if (!isDevicePermission) {
            if (mPermissionDialog == null) {
                mPermissionDialog = new CommonDialog(mActivity, getString("ppa_core_permission_dialog_title"), getString("ppa_core_permission_dialog_content"), false);
                mPermissionDialog.setLeftButtonText(getString("ppa_core_permission_dialog_btn1"));
                mPermissionDialog.setRightButtonText(getString("ppa_core_permission_dialog_btn2"));

                mPermissionDialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = "exit";
                        mYPSdkListener.onQuit(SDKCode.CODE_SUCCESS, msg);
                        mActivity.finish();
                        System.exit(0);
                    }
                });
                mPermissionDialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mPermissionDialog != null) {
                            mPermissionDialog.dismiss();
                            mPermissionDialog = null;
                        }
                    }
                });
                mPermissionDialog.show();
            }
        }

    }

    /**
     * 获取oaid，优先使用本地缓存
     */
    private void setOaid() {
        // A cached value wins and returns at once, without posting HANDLER_CODE_LOG_START; the
        // config success path posts it in that case.
        String oaidShare = SharePrefUtil.getString("zr_oaid", "");
        if (!TextUtils.isEmpty(oaidShare)) {
            oaid = oaidShare;
            return;
        }

        // On the "quick" platform no OAID lookup is made here, and oaid keeps its current value.
        if ("quick".equals(mPlatformBaseSdk.getPlatformName())) {
            return;
        }

        try {
            MdidSdkHelper.InitSdk(mActivity, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier supplier) {
                    // The start event is posted whether or not the device supports OAID, so
                    // logging is not held up by a missing identifier.
                    if (supplier == null || !isSupport) {
                        getHandler().sendEmptyMessage(HANDLER_CODE_LOG_START);
                        return;
                    }
                    oaid = supplier.getOAID();
                    LogUtil.e("获取oaid: " + oaid);
                    // Cached so the next initSdk takes the early return above instead of asking
                    // the helper again.
                    SharePrefUtil.putString("zr_oaid", oaid);

                    getHandler().sendEmptyMessage(HANDLER_CODE_LOG_START);
                }
            });
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Runs only when Utils.isUseJrtt() is true. It sends the same signed pay_check as checkOrder,
     * but without the 24-hour expiry and without marking the order pending. A network failure here
     * is only logged and is not rescheduled.
     */
    private void checkOrderImmediately() {
        if (!Utils.isUseJrtt()) {
            return;
        }

        OrderManager.ReportInfo model = OrderManager.get().getCurrent();
        if (model != null) {
            LogUtil.e("start request:" + model.toString());
            Map<String, Object> param = new HashMap<>();
            param.put("apitype", "pay_check");
            param.put("app_id", SdkCore.get().getAppInfo().getAppId());
            param.put("pkg_name", DeviceUtil.getPackageName(mActivity));
            param.put("game_order_id", model.getOrderId());
            param.put("time", System.currentTimeMillis() / 1000);
            // The signature covers every parameter put so far, so sign has to be added last.
            String sign = CommonRequestInfo.createSign(param);
            param.put("sign", sign);

            RequestHelper.createRequest(HttpConstants.SERVER(), param, model.getOrderId(), null, new HttpListener() {
                @Override
                public void onSucceed(int status, String orderId, String json) {
                    JSONObject obj = JSON.parseObject(json);
                    if (obj.containsKey("ret") && obj.getInteger("ret") == 0) { // 成功
                        LogUtil.d("请求成功");
                        reportToJrtt(orderId, obj);
                        OrderManager.get().markReported(orderId);
                    } else if (obj.containsKey("ret") && obj.getInteger("ret") == 1) { // 重试
                        LogUtil.e("retry");
                        OrderManager.ReportInfo info = OrderManager.get().findByOrderId(orderId);
                        int t = info.getRetryCount() - 1;
                        if (t > 0) {
                            checkPayDelay(60 * t * t);
                        } else {
                            checkPayDelay(60);
                        }
                    } else if (obj.containsKey("ret") && obj.getInteger("ret") != 0) { // 失败
                        LogUtil.e("请求失败");
                        OrderManager.get().markFailed(orderId);
                    }
                }

                @Override
                public void onFailed(int errno, String msg) {
                    LogUtil.e("检查订单失败");
                }
            });
        } else {
            LogUtil.d("没有要上报的订单");
        }
    }

    /**
     * Processes the order returned by getCurrent. An order older than 86400 s (24 h) is marked
     * failed without a request. Example: order time 1000 and now 90000 give diff 89000, which is
     * over 86400, so it fails. The order is otherwise marked pending before the request.
     */
    public void checkOrder() {
        OrderManager.ReportInfo model = OrderManager.get().getCurrent();
        if (model != null) {
            // Seconds since the epoch, cast to int to match the int time stored on the order.
            int now = (int) (System.currentTimeMillis() / 1000);
            int diff = now - model.getTime();
            if (diff > 3600 * 24) {
                OrderManager.get().markFailed(model.getOrderId() + "");
                return;
            }

            LogUtil.e("start request:" + model.toString());
            Map<String, Object> param = new HashMap<>();
            param.put("apitype", "pay_check");
            param.put("app_id", SdkCore.get().getAppInfo().getAppId());
            param.put("pkg_name", DeviceUtil.getPackageName(mActivity));
            param.put("game_order_id", model.getOrderId());
            param.put("time", System.currentTimeMillis() / 1000);
            String sign = CommonRequestInfo.createSign(param);
            param.put("sign", sign);

            OrderManager.get().markPending(model.getOrderId() + "");

            RequestHelper.createRequest(HttpConstants.SERVER(), param, model.getOrderId(), null, new HttpListener() {
                @Override
                public void onSucceed(int status, String orderId, String json) {
                    LogUtil.e(json);
                    JSONObject obj = JSON.parseObject(json);
                    if (obj.containsKey("ret") && obj.getInteger("ret") == 0) { // 成功
                        reportToJrtt(orderId, obj);
                        OrderManager.get().markReported(orderId);
                    } else if (obj.containsKey("ret") && obj.getInteger("ret") == 1) { // 重试
                        LogUtil.e("retry");
                        OrderManager.ReportInfo info = OrderManager.get().findByOrderId(orderId);
                        int t = info.getRetryCount() - 1;
                        if (t > 0) {
                            checkPayDelay(60 * t * t);
                        } else {
                            checkPayDelay(60);
                        }
                    } else if (obj.containsKey("ret") && obj.getInteger("ret") != 0) { // 失败
                        // Outcomes match checkOrderImmediately: 0 reports the purchase and marks
                        // it reported, 1 schedules a retry, any other ret marks it failed.
                        LogUtil.e("请求失败");
                        OrderManager.get().markFailed(orderId);
                    }
                }

                @Override
                public void onFailed(int errno, String msg) {
                    LogUtil.e("检查订单失败");
                    // A transport failure retries after 120 s; HANDLER_CODE_SHOW_CHECK_ORDER calls
                    // checkOrder again.
                    checkPayDelay(120);
                }
            });
        } else {
            LogUtil.d("没有要上报的订单");
        }
    }

    /**
     * Converts seconds to milliseconds with a long multiply so large delays cannot overflow int.
     * It sends through mYingpaiSdkHandler directly, so getHandler must already have run, which
     * initSdk does.
     */
    public void checkPayDelay(int secondsDelay) {
        Message msg = Message.obtain();
        msg.what = SdkCore.HANDLER_CODE_SHOW_CHECK_ORDER;
        mYingpaiSdkHandler.sendMessageDelayed(msg, secondsDelay * 1000L);
    }

    /**
     * The server's data.money replaces the stored order amount when it is non-zero. Example:
     * stored 30 and server 6.0 report 6.0; server 0 or no money reports 30. reporttype is read
     * only when money is present and defaults to 0. The game is then told the payment succeeded.
     */
    public void reportToJrtt(String orderId, JSONObject obj) {
        float money = 0;
        int reportType = 0;
        if (obj.containsKey("data") && obj.getJSONObject("data").containsKey("money")) {
            money = obj.getJSONObject("data").getFloat("money");
            if (obj.getJSONObject("data").containsKey("reporttype")) {
                reportType = obj.getJSONObject("data").getInteger("reporttype");
            }
        }

        OrderManager.ReportInfo model = OrderManager.get().findByOrderId(orderId);
        PayReportInfo info = new PayReportInfo();
        info.setMoney(model.getMoney());
        if (money != 0) {
            info.setMoney(money);
        }
        info.setReposrtType(reportType);
        info.setProductId(model.getProductId());
        info.setProductName(model.getProductName());
        info.setPayType(model.getPayType());
        info.setProducType(model.getProductType());
        MutilSdk.get().payReport(info);

        if (mYPSdkListener != null) {
            mYPSdkListener.onPay(SDKCode.CODE_SUCCESS, orderId);
        }
    }

    /**
     * Underage check: ret −4001 shows the anti-addiction dialog with the server's msg, in mode 2
     * (pay uses 1). Other replies and transport failures are ignored.
     */
    public void checkFangcenmi() {
        RequestHelper.createRequest(null, CheckindulgeRequestInfo.buildCheckUnderAgeParames(mActivity), "", new HttpListener() {

            @Override
            public void onSucceed(int status, String requestId, String json) {
                JSONObject jsonObject = JSON.parseObject(json);
                int ret = jsonObject.getInteger("ret");
                if (ret == -4001) {// 未成年用户

                    String title = SdkCore.this.getString("ppa_core_fancenmi_dialog_title");
                    AntiAddictionDialog antiAddiction = new AntiAddictionDialog(mActivity, title, jsonObject.getString("msg"), 2, false);
                    antiAddiction.show();
                }

            }

            @Override
            public void onFailed(int errno, String msg) {

            }
        });
    }

    /**
     * The leave-server upload (flag 0, where setRole sends 1) runs before AccountManager.logout
     * because it reads the current user. Then the float view, login flag, account, heartbeat and
     * login session are torn down, in that order.
     */
    public void logout() {
        mRoleInfo = null;
        if (isEnterServer) {
            if (AccountManager.get().getUser() != null && AccountManager.get().getUser().getIs_idauth() == 1) {
                RequestUtil.uploadDataZLC(mActivity, 0);
            }
        }
        hideFloatView();
        setLogin(false);
        AccountManager.get().logout();
        destroyTimeService(mActivity);
        LoginManager.get().doLogout(mActivity);
    }

    /**
     * Validates role id, server id and a logged-in user. It lets the real-name dialog stop the
     * flow, then asks the server whether the amount is allowed for this player. Only ret −4001
     * blocks; any other ret, and also a network failure, goes on to startPay.
     */
    public void pay(Payinfo payinfo) {
        LogUtil.d("SdkCore.pay called, cpOrderId=" + (payinfo != null ? payinfo.getCpOrderId() : "null") + ", mActivity=" + mActivity);
        mPayinfo = payinfo;
        if (TextUtils.isEmpty(mPayinfo.getRoleId())) {
            showToast("请在Payinfo设置角色id");
            return;
        }

        if (TextUtils.isEmpty(mPayinfo.getServerId())) {
            showToast("请在Payinfo设置服务器id");
            return;
        }


        if (AccountManager.get().getUser() == null) {
            ToastUtil.show(mActivity, getString("ppa_core_user_null"));
            return;
        }

        if (RealNameDialog.showAuthOnPayIfNeeded(mActivity)) {
            return;
        }

        Map<String, Object> param = CheckindulgeRequestInfo.buildParames(mActivity, payinfo.getAmount());
        RequestHelper.createRequest(mActivity, param, "", new HttpListener() {

            @Override
            public void onSucceed(int status, String requestId, String json) {
                JSONObject jsonObject = JSON.parseObject(json);
                int ret = jsonObject.getInteger("ret");
                if (ret == -4001) {// 未成年用户

                    String title = SdkCore.this.getString("ppa_core_fancenmi_dialog_title");
                    AntiAddictionDialog antiAddiction = new AntiAddictionDialog(mActivity, title, jsonObject.getString("msg"), 1, false);
                    antiAddiction.show();
                } else {
                    startPay();
                }
            }

            @Override
            public void onFailed(int errno, String msg) {
                startPay();
            }
        });
    }

    /**
     * Loads coupons first and, whatever errorCode comes back, posts HANDLER_CODE_GET_COUPON_PAY so
     * openPayPage runs on the main looper after the coupon data is in.
     */
    private void startPay() {
        LogUtil.d("SdkCore.startPay called");
        // 处理优惠券

        CouponManager.get().getCouponData(mActivity, new CouponManager.FetchCouponDataListener() {
            @Override
            public void onFinish(int errorCode) {
                LogUtil.d("SdkCore.startPay coupon onFinish, status=" + errorCode);
                mYingpaiSdkHandler.sendEmptyMessage(HANDLER_CODE_GET_COUPON_PAY);
            }
        });
    }

    /**
     * Writes mPayinfo into a Parcel and reads it back, so PayActivity gets a separate Payinfo
     * instance. mPayinfo is cleared once the activity starts, and the Parcel is recycled in
     * finally even if starting the activity throws.
     */
    private void openPayPage() {
        LogUtil.d("SdkCore.openPayPage called, mPayinfo=" + mPayinfo + ", mActivity=" + mActivity);
        if (mPayinfo == null) {
            LogUtil.e("SdkCore.openPayPage mPayinfo is null!");
            ToastUtil.show(mActivity, getString("ppa_core_payinfo_null"));
            return;
        }

        Parcel p = null;

        try {
            // 通过Parcel复制一份Payinfo
            p = Parcel.obtain();
            p.writeParcelable(mPayinfo, 0);
            p.setDataPosition(0);

            Payinfo payinfo = p.readParcelable(mPayinfo.getClass().getClassLoader());

            Intent intent = PayActivity.getStartIntent(mActivity, payinfo);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(ResourceUtil.getAnimId(mActivity, "ppa_activity_enter_anim"),
                    ResourceUtil.getAnimId(mActivity, "ppa_activity_exit_anim"));
            mPayinfo = null;
        } finally {
            if (p != null) {
                p.recycle();
            }
        }

    }

    /**
     * Releases the account session, dismisses an attached float view and unbinds the heartbeat
     * service.
     */
    public void onDestroy() {

        AccountManager.get().exit();
        if (mMyFloatView != null && mMyFloatView.isAttachedToWindow()) {
            mMyFloatView.dismiss();
        }
        destroyTimeService(mActivity);
    }

    /**
     * Uses the platform's own quit UI when it has one; otherwise shows the SDK's confirmation
     * dialog.
     */
    public void quit(Activity activity) {
        if (mPlatformBaseSdk != null && mPlatformBaseSdk.hadQuitUI()) {
            mPlatformBaseSdk.quit();
        } else {
            showDialog(activity);
        }
    }

    public void updateRoleLevel(int roleLevel) {
        if (mRoleInfo != null) {
            mRoleInfo.setRoleLevel(roleLevel);
        }
    }

    /**
     * Sets the float-view indicator and the tab-1 tip to the unread-message state; mMyFloatView is
     * dereferenced, so it must exist when this is called.
     */
    public void showMyFloatViewTips() {
        if (ScreenHelper.hasUnreadMessage()) {
            mMyFloatView.setIndicatorVisible(true);
            FloatWindowManager.setTabTipVisible(1, true);
        } else {
            mMyFloatView.setIndicatorVisible(false);
            FloatWindowManager.setTabTipVisible(1, false);
        }
    }

    public void setYPSdkListener(SdkListener sdkListener) {
        this.mYPSdkListener = sdkListener;
    }

    /**
     * Created lazily with whatever mActivity is at the first call; toasts go to that activity even
     * if mActivity changes later.
     */
    public YPSdkHandler getHandler() {
        if (mYingpaiSdkHandler == null) {
            mYingpaiSdkHandler = new YPSdkHandler(mActivity);
        }
        return mYingpaiSdkHandler;
    }

    public RoleInfo getRole() {
        return mRoleInfo;
    }

    /**
     * Rebinds the heartbeat service so each role entry starts a fresh heartbeat. For an
     * id-authenticated user it uploads the enter-server record with flag 1, marks the server
     * entered, reports it and refreshes the real-name status.
     */
    public void setRole(RoleInfo roleinfo) {
        mRoleInfo = roleinfo;
        destroyTimeService(mActivity);
        createTimeService(mActivity);

        if (AccountManager.get().getUser() != null && AccountManager.get().getUser().getIs_idauth() == 1) {
            RequestUtil.uploadDataZLC(mActivity, 1);
        }

        isEnterServer = true;
        RequestUtil.enterserver(mActivity);
        RealNameDialog.queryRealNameStatus(mActivity);
    }

    public void showFloatView() {
        // Unread tips are refreshed only when there are unread messages; the indicator is not
        // cleared here otherwise.
        if (isFloatViewCanuse()) {
            mMyFloatView.showWithAnimation();
            if (ScreenHelper.hasUnreadMessage()) {
                showMyFloatViewTips();
            }
        }

    }

    public void hideFloatView() {
        if (isFloatViewCanuse()) {
            mMyFloatView.hide();
        }

    }

    /**
     * The float view counts as usable only when config enables it, the view exists, and it is
     * attached to a window.
     */
    private boolean isFloatViewCanuse() {
        return Utils.isShowFloatView() && mMyFloatView != null && mMyFloatView.isAttachedToWindow();
    }

    /**
     * The reference is dropped only when the view was usable; a detached view is kept and can be
     * shown again by addMyFloatViewToWindow.
     */
    public void removeFloatView() {
        if (isFloatViewCanuse()) {
            mMyFloatView.dismiss();
            mMyFloatView = null;
        }
    }

    public void addMyFloatViewToWindow() {
        if (mMyFloatView == null) {
            // Created once at the left edge, half the screen height down; later calls reuse and
            // reshow it.
            mMyFloatView = new MyFloatView(mActivity, 0, SystemUtils.getScreenHeight(mActivity) / 2, null);
        }
        mMyFloatView.show();
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isLogin() {
        return this.isLogin;
    }

    public void setIsDebug(boolean isDebug) {
        HttpConstants.setIsDebug(isDebug);
    }

    /**
     * Does nothing until the service has connected; onServiceConnected starts the heartbeat itself
     * in that case.
     */
    public void startTimeService() {
        if (gameTimeService != null) {
            gameTimeService.startHeartbeat();
        }
    }

    public void stopTimeService() {
        if (gameTimeService != null) {
            gameTimeService.stopHeartbeat();
        }
    }

    public Activity getGameActivity() {
        return mActivity;
    }

    public Context getApp() {
        return this.app;
    }

    public AppInfo getAppInfo() {
        // Falls back to AppInfo.getAppinfo when initSdk has not built an AppInfo in this instance.
        if (appInfo == null) {
            appInfo = AppInfo.getAppinfo();
        }

        return appInfo;
    }

    /**
     * Reloads AppInfo when it is missing or has no config, and returns null only if the reload
     * also yields null; the returned config can still be null.
     */
    public Map<String, Object> getAppInfoConfig() {
        if (appInfo == null) {
            appInfo = AppInfo.getAppinfo();
        }
        if (appInfo == null) {
            return null;
        } else {
            if (appInfo.getConfig() == null) {
                appInfo = AppInfo.getAppinfo();
            }
            if (appInfo == null) {
                return null;
            }
        }
        return appInfo.getConfig();
    }

    public SdkListener getYPSdkListener() {
        return mYPSdkListener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded first so install-permission results are handled even when forced permission is
        // off.
        InstallGameManager.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Utils.isForcePermission()) {
            // Only request code 17 is handled, and only the first entry of grantResults is
            // checked.
            if (requestCode == 17) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户授予了APP权限
                    showToast(getString("ppa_core_permission_success"));
                    // On grant, the open permission dialog is closed, the flag is set and login is
                    // run again; on denial the dialog from showPermissionDialog is shown.
                    if (mPermissionDialog != null) {
                        mPermissionDialog.dismiss();
                        mPermissionDialog = null;
                    }
                    isDevicePermission = true;
                    login();
                } else {
                    // 用户拒绝，没有授予APP权限
                    showToast(getString("ppa_core_permission_fail"));
                    showPermissionDialog(); // 显示用户手动授予权限的提示对话框
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InstallGameManager.get().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onStart and onStop tie the heartbeat to the game activity being visible.
     */
    public void onStart() {
        startTimeService();
    }

    public void onStop() {
        stopTimeService();
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onNewIntent(Intent intent) {

    }

    /**
     * Left button only closes the dialog. Right button removes the float view, releases the
     * welcome view and reports a successful quit to the game, which has to end the app itself,
     * since nothing is finished here.
     */
    private void showDialog(Activity activity) {
        final CommonDialog dialog = new CommonDialog(activity, getString("ppa_core_quit_dialog_title"), getString("ppa_core_quit_dialog_content"), false);
        dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeFloatView();
                LoginManager.get().releaseWelcomeView();
                dialog.dismiss();
                String msg = getString("ppa_core_quit_success");
                mYPSdkListener.onQuit(SDKCode.CODE_SUCCESS, msg);
            }
        });
        dialog.setLeftButtonText(getString("ppa_core_quit_dialog_btn1"));
        dialog.setRightButtonText(getString("ppa_core_quit_dialog_btn2"));

        dialog.show();
    }

    /**
     * Success needs ret 0 and a non-empty data map. It stores the config, schedules the start
     * event after 2000 ms, reports onInit success, sets up the style, sets the init flag, and
     * calls login when goToLogin is true, which is the retry path from login. Every failure
     * reports CODE_FAIL and ends in a dialog whose only button exits.
     */
    private void requestConfig(final boolean goToLogin) {
        Map<String, Object> parames = InitRequestInfo.buildParames(mActivity, mPlatformBaseSdk.getPlatformName());
        RequestHelper.createRequest(mActivity, parames, "", new HttpListener() {

            @Override
            public void onSucceed(int status, String requestId, String json) {
                JSONObject jsonObject = JSON.parseObject(json);
                Map<String, Object> map = jsonObject.getJSONObject("data");
                if (map != null && !map.isEmpty() && jsonObject.getInteger("ret") == 0) {
                    appInfo.setConfig(map);
                    LogUtil.i("获取配置成功");
                    getHandler().sendEmptyMessageDelayed(HANDLER_CODE_LOG_START, 2000);
                    LogUtil.e("初始化yj返回成功");
                    mYPSdkListener.onInit(SDKCode.CODE_SUCCESS);
                    YPStyle.initStyle();
                    isInitSuccess = true;
                    if (goToLogin) {
                        login();
                    }
                } else {
                    mYPSdkListener.onInit(SDKCode.CODE_FAIL);
                    LogUtil.e("获取配置失败:" + json);
                    isInitSuccess = false;
                    showGetConfigFail("服务器异常", "" + jsonObject.get("msg"));
                }
            }

            @Override
            public void onFailed(int errno, String msg) {
                mYPSdkListener.onInit(SDKCode.CODE_FAIL);
                isInitSuccess = false;
                // The transport-failure toast and dialog are posted to the main looper so they are
                // created on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SdkCore.get().showToast(getString("ppa_core_init_fail"));
                        showGetConfigFail(getString("ppa_core_config_dialog_title"), getString("ppa_core_config_dialog_content"));
                    }
                });
            }
        });
    }

    /**
     * Its one button calls System.exit(0), so without a config the game can only be closed.
     */
    public void showGetConfigFail(String title, String content) {
        CommonDialog dialog = new CommonDialog(mActivity, title, content, true);
        dialog.setLeftButtonText(getString("ppa_core_config_dialog_btn"));
        dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        dialog.show();
    }

    public void update() {
        // The dialog and its download receiver are created once; later calls reshow the same
        // dialog.
        if (updateView == null) {
            updateView = new UpdateDialog(getGameActivity());
            updateView.registerDownloadReceiver();
        }
        updateView.show();
    }

    public void showProtocolDialog(final Activity activity, final ProtocolListener listener) {
        // Agreement is stored in "agree_protocol", so the dialog appears only until the user
        // agrees once.
        final boolean agree = SharePrefUtil.getBoolean("agree_protocol", false);
        if (agree) {
            listener.onFinish(true);
        } else {
            ProtocolDialog.showProtocolDialog(activity, new ProtocolDialogListener() {
                @Override
                public void onAgree(boolean isAgree) {
                    if (isAgree) {
                        SharePrefUtil.putBoolean("agree_protocol", true);
                        ProtocolDialog.hideDialog();
                        listener.onFinish(isAgree);
                    } else {
                        // On decline a confirmation opens. Its left button only closes it, leaving
                        // the protocol dialog open; its right button finishes the activity and
                        // exits the process. The listener is not called on this path.
                        final String title = ResourceUtil.getString(activity, "ppa_core_private_dialog_title");
                        final String content = ResourceUtil.getString(activity, "ppa_core_private_dialog_content");
                        final CommonDialog commonDialog = new CommonDialog(activity, title, content, false);
                        commonDialog.setLeftButtonText(ResourceUtil.getString(activity, "ppa_core_private_dialog_btn1"));
                        commonDialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commonDialog.dismiss();
                            }
                        });
                        commonDialog.setRightButtonText(ResourceUtil.getString(activity, "ppa_core_private_dialog_btn2"));
                        commonDialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commonDialog.dismiss();
                                activity.finish();
                                System.exit(0);
                            }
                        });
                        commonDialog.show();
                    }
                }
            });
        }
    }

    /**
     * The private constructor means only SdkCore creates connections; the binder is cast to
     * HeartbeatControl and the heartbeat starts as soon as the service connects.
     */
    public class GameTimeServiceConnection implements ServiceConnection {
        private GameTimeServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gameTimeService = (GameTimeService.HeartbeatControl) service;
            gameTimeService.startHeartbeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gameTimeService = null;
        }
    }

    /**
     * All overloads hand the text to the handler so they can be called from any thread, but they
     * need mYingpaiSdkHandler to exist already.
     */
    public void showToast(int resId) {
        Message msg = Message.obtain();
        msg.what = HANDLER_CODE_SHOW_TOAST;
        msg.obj = mActivity.getResources().getText(resId);
        mYingpaiSdkHandler.sendMessage(msg);
    }

    public void showToast(String str) {
        Message msg = Message.obtain();
        msg.what = HANDLER_CODE_SHOW_TOAST;
        msg.obj = str;
        mYingpaiSdkHandler.sendMessage(msg);
    }

    /**
     * delay is in milliseconds, as passed to sendMessageDelayed.
     */
    public void showToast(String str, int delay) {
        Message msg = Message.obtain();
        msg.what = HANDLER_CODE_SHOW_TOAST;
        msg.obj = str;
        mYingpaiSdkHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Builds an "event" request (ver 1) with the device and app info from LogRequestInfo. The flag
     * is set right after sending and not in onSucceed, so a failed send is not repeated in this
     * process.
     */
    private void logStart() {
        if (isLogStart) {
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("apitype", "event");
        param.put("ver", 1);
        param.put("data", LogRequestInfo.buildRequestInfo(mActivity));

        RequestHelper.createRequest(param, new HttpListener() {
            @Override
            public void onSucceed(int status, String requestId, String body) {
                LogUtil.e(body);
            }

            @Override
            public void onFailed(int errno, String msg) {

            }
        });
        isLogStart = true;
    }

    /**
     * Resolves a string resource by name through ResourceUtil, against mActivity's resources.
     */
    private String getString(String key) {
        return mActivity.getString(ResourceUtil.getStringId(mActivity, key));
    }

    /**
     * Bound to the main looper so every branch runs on the UI thread whichever thread sent the
     * message. Only the toast branch uses the activity captured here; every other branch uses
     * SdkCore's current mActivity.
     */
    public class YPSdkHandler extends Handler {
        public Activity activity;

        public YPSdkHandler(Activity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLER_CODE_SHOW_SUCCESS_VIEW) {
                LogUtil.dwithLine("show login success view");
                LoginManager.get().showLoginQuickView(mActivity);
            } else if (msg.what == HANDLER_CODE_SHOW_EXIT) {
                // Both anti-addiction branches apply only to the SDK's own account login. They
                // close PayActivity before showing the dialog and then dismiss any open real-name
                // dialog so the two do not stack. SHOW_EXIT takes a map with title and content;
                // SHOW_ANTIADDICTION takes the message string.
                if (!mPlatformBaseSdk.isOwnAccountLogin()) {
                    return;
                }
                PayActivity.finishInstance();
                HashMap<String, String> infoMap = (HashMap<String, String>) msg.obj;
                AntiAddictionDialog dialog = new AntiAddictionDialog(mActivity, infoMap.get("title"), infoMap.get("content"), 2, true);
                dialog.show();
                RealNameDialog.dismissCurrent();
            } else if (msg.what == HANDLER_CODE_SHOW_ANTIADDICTION) {
                if (!mPlatformBaseSdk.isOwnAccountLogin()) {
                    return;
                }
                PayActivity.finishInstance(); // 提示时关闭支付页面
                String info = (String) msg.obj;
                String title = SdkCore.this.getString("ppa_core_fancenmi_dialog_title");
                AntiAddictionDialog dialog = new AntiAddictionDialog(mActivity, title, info, 2, false);
                dialog.show();
                RealNameDialog.dismissCurrent();
            } else if (msg.what == HANDLER_CODE_REQUEST_PERMISSION) {

            } else if (msg.what == HANDLER_CODE_SHOW_IDAUTH) {
                // Avoids opening a second real-name dialog over one that is already showing.
                if (!RealNameDialog.isCurrentShowing()) {
                    RealNameDialog.checkRealName(mActivity);
                }
            } else if (msg.what == HANDLER_CODE_SHOW_TOAST) {
                String info = (String) msg.obj;
                ToastUtil.show(activity, info);
            } else if (msg.what == HANDLER_CODE_SHOW_CHECK_ORDER) {
                checkOrder();
            } else if (msg.what == HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY) {
                checkOrderImmediately();
            } else if (msg.what == HANDLER_CODE_REALNAME_QUERY) {
                RealNameDialog.queryRealNameStatus(mActivity);
            } else if (msg.what == HANDLER_CODE_SHOW_LOGIN_VIEW) {
                Intent intent = UserActivity.createIntent(mActivity, DialogPage.LoginView);
                mActivity.startActivity(intent);
            } else if (msg.what == HANDLER_CODE_MSG_MARQUEEVIEW) {
                // Map payloads: the marquee reads content; the two MsgDialog codes read title,
                // content, id and type and differ only in the boolean passed as the fourth
                // constructor argument.
                HashMap<String, String> infoMap = (HashMap<String, String>) msg.obj;
                MarqueeViewManager.get().show(mActivity, infoMap.get("content"));
            } else if (msg.what == HANDLER_CODE_MSG_QUIT) {
                HashMap<String, String> infoMap = (HashMap<String, String>) msg.obj;
                MsgDialog msgDialog = new MsgDialog(mActivity, infoMap.get("title"), infoMap.get("content"), true, "确定", infoMap.get("id"), infoMap.get("type"));
                msgDialog.show();
            } else if (msg.what == HANDLER_CODE_MSG_DIALOG) {
                HashMap<String, String> infoMap = (HashMap<String, String>) msg.obj;
                MsgDialog msgDialog = new MsgDialog(mActivity, infoMap.get("title"), infoMap.get("content"), false, "确定", infoMap.get("id"), infoMap.get("type"));
                msgDialog.show();
            } else if (msg.what == HANDLER_CODE_GET_COUPON_PAY) {
                openPayPage();
            } else if (msg.what == HANDLER_CODE_LOG_START) {
                logStart();
            } else if (msg.what == HANDLER_CODE_SHOW_TOAST_YOUKE) {
                // Guest-mode prompt is skipped while a real-name dialog is already showing or when
                // the login is not the SDK's own account.
                if (RealNameDialog.isCurrentShowing() || !mPlatformBaseSdk.isOwnAccountLogin()) {
                    return;
                }
                String info = (String) msg.obj;
                RealNameDialog.showWithMessage(mActivity, info);
            }
        }
    }
}
