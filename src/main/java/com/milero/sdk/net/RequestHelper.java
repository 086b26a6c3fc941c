/*
 * Builds signed or plain parameter maps and sends them as POST requests through HttpRequest. Every
 * sender creates a new HttpRequest with its own HttpResponseListener, so each call gets a separate
 * client and sequence number. The short createRequest overloads fill in the default server from
 * HttpConstants, an empty tag and a null activity. They funnel into createRequestAndSend, which
 * encrypts the body and uses a retry execution count of 2. The NotEncrypt variants send plain JSON
 * to a given URL.
 */
package com.milero.sdk.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.param.CommonRequestInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 构造请求
 *
 */
public class RequestHelper {
    /**
     * 请求公告
     */
    public static void createAnnouncementRequest(final HttpListener listener) {
        Map<String, Object> params = new HashMap<>();
        String time = "" + System.currentTimeMillis() / 1000;
        params.put("apitype", "notice");
        params.put("time", time);
        params.put("app_id", SdkCore.get().getAppInfo().getAppId());
        // The sign is computed over apitype, time and app_id before sign itself is added, so it
        // never covers its own value.
        params.put("sign", CommonRequestInfo.createSign(params));

        // No activity is passed, so no wait dialog appears even though the chain ends with
        // isShowDialog true.
        createRequest(params, "", listener);
    }

    public static void createRequest(Activity context, Map<String, Object> params, String tag, final HttpListener listener) {
        createRequest(HttpConstants.SERVER(), params, tag, context, listener);
    }

    public static void createRequest(String serverName, Map<String, Object> params, String tag, Activity activity, final HttpListener listener) {
        // Passes canCancel false and isShowDialog true; a dialog appears only when activity is
        // non-null.
        createRequestAndSend(serverName, params, tag, activity, listener, false, true);
    }

    public static void createRequest(Map<String, Object> params) {
        // A null listener means the response is received and then dropped.
        createRequest(HttpConstants.SERVER(), params, "", null, null);
    }

    public static void createRequest(Map<String, Object> params, final HttpListener listener) {
        createRequest(HttpConstants.SERVER(), params, "", null, listener);
    }

    public static void createRequest(Map<String, Object> params, String tag, final HttpListener listener) {
        createRequest(HttpConstants.SERVER(), params, tag, null, listener);
    }

    public static void createRequestAndSend(String serverName, Map<String, Object> params, String tag, Activity activity, final HttpListener listener, boolean canCancel, boolean isShowDialog) {
        // An execution count of 2 is passed to the retry interceptor for all encrypted requests
        // sent through here.
        HttpRequest request = new HttpRequest(new HttpResponseListener(activity, listener, canCancel, isShowDialog), 2);
        request.post(serverName, params, tag, true);
    }

    public static void createRequestNotEncrypt(String url, Map<String, Object> params, final HttpListener listener) {
        // No activity and no dialog, with the same count of 2 as the encrypted path.
        HttpRequest request = new HttpRequest(new HttpResponseListener(null, listener, false, false), 2);
        request.post(url, params, "", false);
    }

    /**
     * executionCount is the retry interceptor's execution count. A null or empty url returns
     * without notifying listener.
     */
    public static void createRequestNotEncrypt(String url, Map<String, Object> params, final HttpListener listener, int executionCount) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        HttpRequest request = new HttpRequest(new HttpResponseListener(null, listener, false, false), executionCount);
        request.post(url, params, "", false);
    }

    public static void createRequestNotEncryptAndSend(String url, Map<String, Object> params, String tag, Activity activity, final HttpListener listener, boolean canCancel, boolean isShowDialog) {
        // Like createRequestAndSend but with a plain JSON body, so a dialog can be shown for
        // unencrypted requests.
        HttpRequest request = new HttpRequest(new HttpResponseListener(activity, listener, canCancel, isShowDialog), 2);
        request.post(url, params, tag, false);
    }

    public static void uploadImage(final Context context, String url, Bitmap bitmap, int fileType, final HttpListener listener) {
        // Delegates to the static upload, so the listener runs on OkHttp's thread and not the main
        // thread.
        HttpRequest.uploadImage(context, url, bitmap, fileType, listener);
    }
}
