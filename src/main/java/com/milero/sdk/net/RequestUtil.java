/*
 * Static helpers that build request parameter maps, send them through RequestHelper with an
 * HttpListener, and read the JSON reply with fastjson. Work orders and the signed collection
 * upload act on the reply themselves. The enter-server and heartbeat replies are turned into
 * Message objects posted to the handler from SdkCore.get().getHandler(), so the handler owning
 * each what code does the display. The message payload is either a plain String or a String map
 * with fixed keys, and the handler must expect the type that matches each code. isHtmlAccessible
 * stands apart: it makes its own synchronous OkHttp call.
 */
package com.milero.sdk.net;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.milero.sdk.param.ClickEventInfo;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.param.LogRequestInfo;
import com.milero.sdk.param.WorkOrderInfo;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RequestUtil {

    /**
     * Parameters come from WorkOrderInfo and are sent with the activity and an empty string. A
     * success toast appears only when the reply's ret is 0; any other ret, or no ret at all, shows
     * the failure toast. A transport failure only logs.
     */
    public static void addWorkOrder(Activity context, String title, int type, String content, String userPhone, String images, String code) {
        Map<String, Object> params = WorkOrderInfo.buildRequestInfo(context, title, type, content, userPhone,
                images, code);
        RequestHelper.createRequest(context, params, "", new HttpListener() {
            @Override
            public void onSucceed(int requestCode, String msg, String resultBody) {
                JSONObject resultJson = JSON.parseObject(resultBody);
                // containsKey is checked first so a reply without ret goes to the failure toast
                // instead of unboxing a missing integer.
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == 0) {
                    ToastUtil.show(context, ResourceUtil.getString(context, "ppa_workorder_create_success"));
                } else {
                    ToastUtil.show(context, ResourceUtil.getString(context, "ppa_workorder_create_fail"));
                }
            }

            @Override
            public void onFailed(int requestCode, String msg) {
                LogUtil.e("创建工单请求失败");
            }
        });
    }

    /**
     * The descriptions are joined with commas into clickDesc. For example, ("open", "shop")
     * becomes "open,shop". Both an explicit null array and no arguments at all produce an empty
     * string. Each built parameter is printed to standard output before sending.
     */
    public static void clickevent(Context context, int clickType, String eventId, String... descriptions) {
        String result = null;
        if (descriptions != null) {
            result = String.join(",", descriptions);
        } else {
            result = "";
        }

        ClickEventInfo info = new ClickEventInfo();
        info.clickType = clickType;
        info.clickDesc = result;
        info.eventId = eventId;

        Map<String, Object> params = info.buildParames(context);
        for (Map.Entry<String, Object> stringObjectEntry : params.entrySet()) {
            System.out.println(stringObjectEntry.getKey() + " - " +stringObjectEntry.getValue());
        }
        // This goes through the unencrypted request path to the click-event URL, with the trailing
        // 1 passed on to RequestHelper unchanged.
        RequestHelper.createRequestNotEncrypt(HttpConstants.CLICK_EVENT_URL(), params, new HttpListener() {
            @Override
            public void onSucceed(int requestCode, String msg, String resultBody) {
                LogUtil.e("NewHeartbeat请求成功：" + resultBody);
                JSONObject resultJson = JSON.parseObject(resultBody);

                // Exceptions raised while reading the code field are logged here instead of
                // escaping the listener.
                try {
                    if (resultJson.containsKey("code")) {
                        int ret = resultJson.getInteger("code");
                    }

                } catch (Exception exception) {
                    LogUtil.e("parse Exception");
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailed(int requestCode, String msg) {
                LogUtil.e("NewHeartbeat请求失败");
            }
        }, 1);
    }

    /**
     * 进入服务器请求，上报角色信息
     */
    public static void enterserver(Context context) {
        Map<String, Object> params = LogRequestInfo.buildEnterserverParames(context);
        RequestHelper.createRequest(params, new HttpListener() {
            @Override
            public void onSucceed(int requestCode, String msg, String resultBody) {
                LogUtil.e("Enterserver请求成功：" + resultBody);
                JSONObject resultJson = JSON.parseObject(resultBody);
                // Three ret codes each post a different handler message. -4001 goes to
                // showAntiAddiction, -4004 to showYouke, and -4003 to showExit with a fixed title;
                // every other code is ignored. heartbeat uses the same mapping, so keep the two in
                // step.
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == -4001) {
                    showAntiAddiction(resultJson.getString("msg"));
                }
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == -4004) {
                    showYouke(resultJson.getString("msg"));
                }
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == -4003) {
                    showExit("防沉迷提醒", resultJson.getString("msg"));
                }
            }

            @Override
            public void onFailed(int requestCode, String msg) {
                LogUtil.e("Enterserver请求失败");
            }
        });
    }

    /**
     * 心跳请求，上报角色在线信息
     */
    public static void heartbeat(Context context) {
        Map<String, Object> params = LogRequestInfo.buildHeartbeatParames(context);
        RequestHelper.createRequest(params, new HttpListener() {
            @Override
            public void onSucceed(int requestCode, String msg, String resultBody) {
                LogUtil.e("Heartbeat请求成功：" + resultBody);
                JSONObject resultJson = JSON.parseObject(resultBody);
                // Same ret-code mapping as enterserver.
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == -4001) {
                    showAntiAddiction(resultJson.getString("msg"));
                }
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == -4004) {
                    showYouke(resultJson.getString("msg"));
                }
                if (resultJson.containsKey("ret") && resultJson.getInteger("ret") == -4003) {
                    showExit("防沉迷提醒", resultJson.getString("msg"));
                }
            }

            @Override
            public void onFailed(int requestCode, String msg) {
                LogUtil.e("Heartbeat请求失败");
            }
        });
    }

    /**
     * The call blocks the calling thread, because execute() is synchronous and a new client is
     * built on every call. The result is true only for a 2xx status; an IOException gives false,
     * and try-with-resources closes the response. A malformed URL makes Request.Builder throw
     * IllegalArgumentException, which is not caught here.
     */
    public static boolean isHtmlAccessible(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The four strings go under the keys id, type, title and content, and the caller chooses the
     * what code. Any exception while building or sending is printed and swallowed, so the caller
     * never sees a failure.
     */
    public static void postMessage(int what, String antiads_area, String antiads_state, String antiads_alert_title, String antiads_alert_content) {
        try {
            Map<String, String> msg_param = new HashMap<>();
            msg_param.put("id", antiads_area);
            msg_param.put("type", antiads_state);
            msg_param.put("title", antiads_alert_title);
            msg_param.put("content", antiads_alert_content);
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = msg_param;
            SdkCore.get().getHandler().sendMessage(msg);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The payload here is the raw message String, not a map.
     */
    public static void showAntiAddiction(String msg) {
        try {
            Message message = Message.obtain();
            message.what = SdkCore.HANDLER_CODE_SHOW_ANTIADDICTION;
            message.obj = msg;
            SdkCore.get().getHandler().sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike showAntiAddiction, the payload is a map with the keys title and content, the same
     * keys postMessage uses.
     */
    public static void showExit(String title, String msg) {
        try {
            Map<String, String> msg_param = new HashMap<>();
            msg_param.put("title", title);
            msg_param.put("content", msg);

            Message message = Message.obtain();
            message.what = SdkCore.HANDLER_CODE_SHOW_EXIT;
            message.obj = msg_param;
            SdkCore.get().getHandler().sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The payload is the raw message String, sent under the toast code.
     */
    public static void showYouke(String msg) {
        try {
            Message message = Message.obtain();
            message.what = SdkCore.HANDLER_CODE_SHOW_TOAST_YOUKE;
            message.obj = msg;
            SdkCore.get().getHandler().sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The device id is sent twice, as di and as unique_id. The time is in seconds, so
     * 1234567890123 ms becomes 1234567890.
     */
    public static void uploadDataZLC(Context context, int bt) {
        Map<String, Object> params = new HashMap<>();
        params.put("apitype", "user_collection");
        params.put("app_id", SdkCore.get().getAppInfo().getAppId());
        params.put("user_id", AccountManager.get().getUid());
        params.put("bt", bt);
        params.put("di", DeviceUtil.getUniqueID());
        params.put("time", System.currentTimeMillis() / 1000);
        params.put("pkg_name", Utils.getPackageName(context));
        params.put("unique_id", DeviceUtil.getUniqueID());
        // The sign is computed over every parameter already in the map. It must therefore be added
        // last, and any parameter put in after it would not be covered.
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        RequestHelper.createRequest(params, "", new HttpListener() {
            @Override
            public void onSucceed(int requestCode, String msg, String resultBody) {
                JSONObject resultJson = JSON.parseObject(resultBody);
                // Integer.valueOf(0).equals tolerates a missing ret, which goes to the failure
                // log. On success the current user, if one exists, is marked with is_idauth 1.
                if (Integer.valueOf(0).equals(resultJson.getInteger("ret"))) {
                    if (AccountManager.get().getUser() != null) {
                        AccountManager.get().getUser().setIs_idauth(1);
                    }
                    LogUtil.d("上报中宣部成功");
                } else {
                    LogUtil.d("上报中宣部失败:" + resultJson.getString("msg"));
                }
            }

            @Override
            public void onFailed(int requestCode, String msg) {
                LogUtil.d("上报中宣部失败,请求异常");
            }
        });
    }
}
