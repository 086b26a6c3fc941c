/*
 * Static bridge between Unity script calls and the ZRSdk singleton. Unity invokes the public
 * methods, which attach the SDK to the game activity on first use, move the work to the UI thread
 * and forward login, payment, role-report and quit requests. Results come back through one
 * SdkListener, which turns each SDK callback into a UnitySendMessage on the configured GameObject.
 * All calls share the static fields: the activity, the callback object name, a one-shot attachment
 * flag, and the account id, which login sets, logout clears, and pay and role reports use as the
 * fallback role id.
 */
package com.valvoza.duobaan.aligames;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lib.platform.sdk.ZRSdk;
import com.milero.sdk.cp.LoginInfo;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SDKCode;
import com.milero.sdk.cp.listener.SdkListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class JiuYouSDKBridge {

    private static final String TAG = "JiuYouSDKBridge";
    private static final String UPLOAD_LOG_PREFIX = " ss-upload userInfo：";

    /**
     * Only an activity can be stored here, because null is ignored. The player activity's onCreate
     * sets it, and so does the first attachment.
     */
    private static Activity gameActivity;
    /**
     * Every UnitySendMessage goes to this GameObject. It starts as GameManager, and only
     * setUnityCallback can replace it, never with an empty or null name.
     */
    private static String unityCallbackObject = "GameManager";
    /**
     * This flag is set before the SDK's onCreate runs and is never cleared. Attachment therefore
     * happens at most once, even if onInit later reports a failure.
     */
    private static boolean sdkInitialized;
    /**
     * This field is kept as an empty string rather than null, so the isEmpty fallbacks in pay and
     * parseRoleInfo resolve to an empty string, not null.
     */
    private static String accountId = "";
    private JiuYouSDKBridge() {}

    public static void setUnityCallback(String gameObject) {
        if (!TextUtils.isEmpty(gameObject)) {
            unityCallbackObject = gameObject;
        }
    }

    public static void setAccountId(String id) {
        accountId = id != null ? id : "";
    }

    public static void setGameActivity(Activity activity) {
        if (activity != null) {
            gameActivity = activity;
        }
    }

    /**
     * This method is called by Unity directly and by ensureReady indirectly. It sends
     * OnJiuYouInitFailed only when no activity is known; otherwise the outcome arrives later
     * through onInit.
     */
    public static void initSDK() {
        Activity activity = resolveActivity();
        if (activity == null) {
            sendUnity("OnJiuYouInitFailed", "Activity is null");
            return;
        }
        attachActivity(activity, null);
    }

    /**
     * Repeated calls do nothing once the flag is set. The flag is set synchronously, before the
     * posted onCreate runs, so ensureReady already reports ready at that point. The only caller
     * passes a null savedInstanceState.
     */
    private static void attachActivity(Activity activity, Bundle savedInstanceState) {
        if (activity == null || sdkInitialized) {
            return;
        }
        gameActivity = activity;
        sdkInitialized = true;
        SdkListener listener = new SdkListener() {
            @Override
            public void onInit(SDKCode code) {
                if (code == SDKCode.CODE_SUCCESS) {
                    sendUnity("OnJiuYouInitSuccess", "ok");
                } else {
                    sendUnity("OnJiuYouInitFailed", String.valueOf(code));
                }
            }

            @Override
            public void onLogin(SDKCode code, LoginInfo info) {
                // Cancel is reported as cancel. Every other outcome, including a success code with
                // null info, is reported as fail.
                if (code != SDKCode.CODE_SUCCESS || info == null) {
                    if (code == SDKCode.CODE_CANCEL) {
                        sendUnity("OnJiuYouLoginFailed", "cancel");
                    } else {
                        sendUnity("OnJiuYouLoginFailed", "fail");
                    }
                    return;
                }
                String uid = info.getUserId();
                String token = info.getToken();
                // The uid is stored so that later pay and role reports default to it.
                accountId = uid != null ? uid : "";
                Log.i(TAG, "login ok");
                // Unity receives the uid and the token joined by a pipe. For example, uid 42 with
                // token abc gives 42|abc, and a null token gives 42|.
                sendUnity("OnJiuYouLoginSuccess",
                        (uid != null ? uid : "") + "|" + (token != null ? token : ""));
                Log.i(TAG, "login success uid=" + uid);
            }

            @Override
            public void onLogout(SDKCode code) {
                if (code == SDKCode.CODE_SUCCESS) {
                    accountId = "";
                    sendUnity("OnJiuYouLogoutSuccess", "ok");
                } else {
                    sendUnity("OnJiuYouLogoutFailed", String.valueOf(code));
                }
            }

            @Override
            public void onAdReward(SDKCode code, String info) {
            }

            @Override
            public void onCreateOrder(SDKCode code, String orderInfo) {
                // Order creation is only logged here; Unity learns the payment outcome from onPay.
                if (code == SDKCode.CODE_SUCCESS) {
                    Log.i(TAG, "create order ok: " + orderInfo);
                }
            }

            @Override
            public void onPay(SDKCode code, String result) {
                if (code == SDKCode.CODE_SUCCESS) {
                    sendUnity("OnJiuYouPayOrderSuccess", result != null ? result : "");
                } else {
                    // Every non-success code lands here, and Unity gets the SDK's result text. If
                    // that text is null, it gets the code instead.
                    sendUnity("OnJiuYouPayUserExit", result != null ? result : String.valueOf(code));
                }
            }

            @Override
            public void onQuit(SDKCode code, String info) {
                // A confirmed quit finishes the stored activity and then ends the process.
                if (code == SDKCode.CODE_SUCCESS && gameActivity != null) {
                    gameActivity.finish();
                    System.exit(0);
                }
            }
        };
        activity.runOnUiThread(() -> {
            ZRSdk.get().onCreate(activity, savedInstanceState, listener);
            Log.i(TAG, "ZRSdk onCreate attached");
        });
    }

    /**
     * Each forwarding method follows the same pattern. ensureReady may trigger attachment, and if
     * the bridge is still not ready, the request is dropped without any Unity callback.
     */
    public static void login() {
        if (!ensureReady()) {
            return;
        }
        runOnUi(() -> ZRSdk.get().login());
    }

    public static void logout() {
        if (!ensureReady()) {
            return;
        }
        runOnUi(() -> ZRSdk.get().logout());
    }

    public static void bindDouYin() {
        if (!ensureReady()) {
            return;
        }
        runOnUi(() -> ZRSdk.get().bindDouYin());
    }

    public static void quit() {
        Log.i(TAG, "quit() called, hadQuitUI=" + ZRSdk.get().hadQuitUI());
        if (!ensureReady()) {
            Log.w(TAG, "quit: sdk not ready");
            return;
        }
        runOnUi(() -> ZRSdk.get().quit());
    }

    public static void openPrivacyPolicy() {
        if (!ensureReady()) {
            return;
        }
        runOnUi(() -> ZRSdk.get().openPrivacyPolicy());
    }

    /**
     * An unready SDK or an empty JSON string is reported through OnJiuYouPayUserExit, the same
     * method used for payment failures.
     */
    public static void pay(String payJson) {
        if (!ensureReady() || TextUtils.isEmpty(payJson)) {
            sendUnity("OnJiuYouPayUserExit", "invalid pay json");
            return;
        }
        try {
            JSONObject json = new JSONObject(payJson);
            // Every absent field falls back to a default. For example,
            // {"amount":"6","cpOrderId":"A1"} gives amount 6.0, product id 1, role id from
            // accountId, level 1, server 1 named default, and extend equal to the product id.
            String productName = json.optString("productName", "0");
            Payinfo payinfo = new Payinfo();
            // The amount is read as text and parsed as a float. A non-numeric value throws and is
            // reported by the catch below.
            payinfo.setAmount(Float.parseFloat(json.optString("amount", "0")));
            String orderId = json.optString("cpOrderId", "0");
            Log.v("pay apporderid",orderId);
            payinfo.setCpOrderId(json.optString("cpOrderId", orderId));
            // callbackInfo takes priority over productId. The chosen value also becomes the
            // default for extend.
            String productId = json.optString("callbackInfo", json.optString("productId", "1"));
            payinfo.setProductId(productId);
            payinfo.setProductName(json.optString("productName", productName));
            // An accountId field that is present but empty still falls back to the remembered
            // account id.
            String roleId = json.optString("accountId", accountId);
            if (TextUtils.isEmpty(roleId)) {
                roleId = accountId;
            }
            payinfo.setRoleId(roleId);
            payinfo.setRoleName(json.optString("roleName", roleId));
            payinfo.setRoleLevel(json.optInt("roleLevel", 1));
            payinfo.setServerId(json.optString("serverId", "1"));
            payinfo.setServerName(json.optString("serverName", "default"));
            payinfo.setExtend(json.optString("extend", productId));
            // The Payinfo is fully built before posting, so parse errors are caught here rather
            // than on the UI thread.
            runOnUi(() -> ZRSdk.get().pay(payinfo));
        } catch (Exception e) {
            Log.e(TAG, "pay parse error", e);
            sendUnity("OnJiuYouPayUserExit", e.getMessage() != null ? e.getMessage() : "pay error");
        }
    }

    /**
     * enterGame and roleCreate share the same parsing. Only the flag decides which SDK call is
     * made.
     */
    public static void enterGame(String roleJson) {
        reportRole("enterGame", roleJson, true);
    }

    public static void roleCreate(String roleJson) {
        reportRole("roleCreate", roleJson, false);
    }

    public static void roleUpgrade(int level) {
        if (!ensureReady()) {
            Log.e(TAG, UPLOAD_LOG_PREFIX + "roleUpgrade skipped, sdk not ready, level=" + level);
            return;
        }
        Log.i(TAG, UPLOAD_LOG_PREFIX + "roleUpgrade level=" + level + ", accountId=" + accountId);
        runOnUi(() -> ZRSdk.get().roleUpgrade(level));
    }

    /**
     * Unlike pay, invalid input and parse errors here are only logged; Unity receives no callback.
     */
    private static void reportRole(String name, String roleJson, boolean enterGame) {
        if (!ensureReady() || TextUtils.isEmpty(roleJson)) {
            Log.e(TAG, UPLOAD_LOG_PREFIX + name + " failed, invalid role json=" + roleJson);
            return;
        }
        Log.i(TAG, UPLOAD_LOG_PREFIX + name + " rawJson=" + roleJson);
        try {
            JSONObject json = new JSONObject(roleJson);
            RoleInfo info = parseRoleInfo(json);
            final String logMessage = UPLOAD_LOG_PREFIX + formatRoleInfoLog(name, info);
            Log.i(TAG, logMessage);
            runOnUi(() -> {
                if (enterGame) {
                    ZRSdk.get().enterGame(info);
                } else {
                    ZRSdk.get().roleCreate(info);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, UPLOAD_LOG_PREFIX + name + " parse error, json=" + roleJson, e);
        }
    }

    private static String formatRoleInfoLog(String name, RoleInfo info) {
        return name
                + " roleId=" + info.getRoleId()
                + ", roleName=" + info.getRoleName()
                + ", roleLevel=" + info.getRoleLevel()
                + ", serverId=" + info.getServerId()
                + ", serverName=" + info.getServerName()
                + ", gender=" + info.getGender()
                + ", power=" + info.getPower()
                + ", roleCreateTime=" + info.getRoleCreateTime()
                + ", vipLevel=" + info.getVipLevel();
    }

    private static RoleInfo parseRoleInfo(JSONObject json) {
        RoleInfo info = new RoleInfo();
        String roleId = json.optString("roleId", accountId);
        if (TextUtils.isEmpty(roleId)) {
            roleId = accountId;
        }
        info.setRoleId(roleId);
        info.setRoleName(json.optString("roleName", roleId));
        info.setRoleLevel(json.optInt("roleLevel", 1));
        info.setServerId(json.optString("serverId", "1"));
        info.setServerName(json.optString("serverName", "default"));
        // When the JSON has no gender, the role gets this fixed default string.
        info.setGender(json.optString("gender", "男"));
        info.setPower(json.optInt("power", 0));
        // A missing, zero or negative creation time is replaced with the current time in seconds.
        // For example, a clock of 1234567 ms gives 1234.
        long createTime = json.optLong("roleCreateTime", 0L);
        if (createTime <= 0) {
            createTime = System.currentTimeMillis() / 1000L;
        }
        info.setRoleCreateTime(createTime);
        info.setVipLevel(json.optString("vipLevel", "0"));
        return info;
    }

    /**
     * This returns true once attachment has started and an activity is stored, even if the SDK's
     * own init later fails. Until an activity exists, each call retries initSDK and resends
     * OnJiuYouInitFailed.
     */
    private static boolean ensureReady() {
        if (!sdkInitialized) {
            initSDK();
        }
        return sdkInitialized && gameActivity != null;
    }

    /**
     * The stored activity wins over UnityPlayer.currentActivity, which may itself be null.
     */
    private static Activity resolveActivity() {
        if (gameActivity != null) {
            return gameActivity;
        }
        return UnityPlayer.currentActivity;
    }

    /**
     * With no activity available, the task runs on the calling thread instead of being dropped.
     */
    private static void runOnUi(Runnable task) {
        Activity activity = resolveActivity();
        if (activity == null) {
            Log.w(TAG, "runOnUi: no activity, running inline");
            task.run();
            return;
        }
        activity.runOnUiThread(task);
    }

    /**
     * A null message is sent to Unity as an empty string.
     */
    private static void sendUnity(String method, String message) {
        if (TextUtils.isEmpty(unityCallbackObject)) {
            return;
        }
        UnityPlayer.UnitySendMessage(unityCallbackObject, method, message != null ? message : "");
    }
}
