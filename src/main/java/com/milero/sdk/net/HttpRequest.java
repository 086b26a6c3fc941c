/*
 * Sends HTTP requests with OkHttp and reports each outcome to an HttpResponseListener on the main
 * thread. The constructor builds a client for each instance, with fixed timeouts, the retry
 * interceptor and a new connection pool, and takes a sequence number from a static counter. get
 * and post build a tagged Request and pass it to call. call runs onStart on the caller's thread,
 * enqueues the request, then posts one of onSucceed or onFailed, followed by onFinish, to the main
 * looper. uploadImage stands apart: it is static, uses a plain client, signs time and file_type,
 * and calls its HttpListener from OkHttp's callback thread.
 */
package com.milero.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求
 *
 */
public class HttpRequest {
    /**
     * Shared by every instance; each constructor increments it, so the first instance gets what =
     * 1, the second what = 2, and so on.
     */
    public static int counter = 0;
    public static final MediaType JSON_MEDIATYPE = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Field initializers run before the constructor body, so the client is built with these
     * values; changing them after construction has no effect on that client.
     */
    public int requestTimeout = 30; // 请求超时时间 S（秒）
    public int connectTimeout = 30; // 连接超时时间 S（秒）
    /**
     * Passed to every listener callback so the listener can tell requests apart.
     */
    public int what = 0; // 消息序列号
    public Handler handler;
    public OkHttpClient client;
    public HttpResponseListener responseListener;

    /**
     * executionCount is the retry interceptor's execution count, with 1000 ms between attempts.
     */
    public HttpRequest(HttpResponseListener responseListener, int executionCount) {
        this.responseListener = responseListener;
        // Bound to the main looper so listener callbacks, including the dialog dismissal in
        // onFinish, run on the UI thread instead of OkHttp's worker thread.
        this.handler = new Handler(Looper.getMainLooper());

        RetryIntercepter intercepter = new RetryIntercepter.Builder()
                .executionCount(executionCount)
                .retryInterval(1000L)
                .build();

        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(requestTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(intercepter)
                .connectionPool(new ConnectionPool())
                .build();
        // Pre-increment, so numbering starts at 1 and 0 never comes from a constructed instance.
        what = ++counter;
    }

    private void call(Request request) {
        // Called synchronously on the caller's thread, before the request is enqueued.
        responseListener.onStart(what);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Runs on OkHttp's callback thread, so the listener is reached only through the
                // main-thread handler.
                LogUtil.e("request fail");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reports -1 here rather than what; HttpResponseListener ignores this
                        // first argument in any case.
                        responseListener.onFailed(-1, "network exception");
                        responseListener.onFinish(what);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                final String res;
                try {
                    // Reading the body can throw, and it also consumes the body, so this is the
                    // only read.
                    res = response.body().string();
                } catch (IOException e) {
                    // A failed body read goes down the same path as a network failure: the
                    // listener gets -1 and "network exception".
                    onFailure(call, e);
                    return;
                }
                // isSuccessful means an HTTP 2xx code; any other code gives "request fail" even
                // though a body was read.
                if (res != null && response.isSuccessful()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions thrown by the listener are caught here so that onFinish
                            // still runs and any wait dialog is dismissed.
                            try {
                                responseListener.onSucceed(what, "" + call.request().tag(), res);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            responseListener.onFinish(what);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseListener.onFailed(what, "request fail");
                            responseListener.onFinish(what);
                        }
                    });
                }
            }
        });
    }

    /**
     * 上传图片
     *
     * @param url 图片上传地址
     */
    public static void uploadImage(final Context context, String url, Bitmap bitmap,
                                   int fileType, final HttpListener listener) {
        // A null file ends the upload without notifying the listener.
        File file = Utils.convertBitmapToFile(context, bitmap);
        if (file == null) {
            return;
        }

        // Unix time in whole seconds, for example 1700000000123 ms becomes "1700000000".
        String time = "" + System.currentTimeMillis() / 1000;

        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        params.put("file_type", fileType);
        // The signature covers only time and file_type; it is computed before sign joins the form,
        // and both values are also sent as form fields.
        String sign = CommonRequestInfo.createSign(params);

        // A plain client, so the retry interceptor, the 30 second timeouts and the main-thread
        // handler set up in the constructor do not apply to uploads.
        OkHttpClient client = new OkHttpClient();

        LogUtil.e("imagePath: " + file.getAbsolutePath());
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);

        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getAbsolutePath(), fileBody)
                .addFormDataPart("time", time)
                .addFormDataPart("file_type", "" + fileType)
                .addFormDataPart("sign", sign)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        // 创建Call对象
        Call call = client.newCall(request);

        //开始请求
        call.enqueue(new Callback() {
            // Both callbacks below call the listener on OkHttp's background thread.
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("upload fail");

                if (listener != null) {
                    listener.onFailed(-1, "upload image exception");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (listener != null) {
                    try {
                        String responseBody = response.body().string();
                        LogUtil.e(responseBody);

                        // A ret of 0 yields data.file_url; any other ret is passed on with msg; no
                        // ret gives -1. Parse errors, a missing data object or an exception thrown
                        // by the listener's onSucceed all fall to the catch and report "request
                        // exception".
                        JSONObject jsonObject = JSON.parseObject(responseBody);
                        if (jsonObject.containsKey("ret")) {
                            if (jsonObject.getInteger("ret") == 0) {
                                String fileUrl = jsonObject.getJSONObject("data").getString("file_url");
                                listener.onSucceed(0, "", fileUrl);
                                return;
                            } else {
                                listener.onFailed(jsonObject.getInteger("ret"), jsonObject.getString("msg"));
                            }
                        } else {
                            LogUtil.e(responseBody);
                            listener.onFailed(-1, "request fail");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        listener.onFailed(-1, "request exception");
                    }
                }
            }
        });
    }

    public void get(String url, Map<String, Object> params) {
        get(url, params, "");
    }

    public void get(String url, Map<String, Object> params, String tag) {
        // Parameters are appended as key=value&, and the last character is dropped: "u" with {a=1}
        // becomes "u?a=1&" and then "u?a=1", while an empty map gives "u?" and then "u". A null
        // map throws NullPointerException.
        StringBuilder sb = new StringBuilder();
        sb.append(url).append("?");
        Iterator<Map.Entry<String, Object>> ite = params.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Object> entry = ite.next();
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }

        url = sb.substring(0, sb.length() - 1);
        Request request = new Request.Builder()
                .get()
                .url(url)
                .tag(tag)
                .build();

        call(request);
    }

    public void post(String url, Map<String, Object> params) {
        // Defaults to an empty tag and an encrypted body.
        post(url, params, "", true);
    }

    public void post(String url, Map<String, Object> params, String tag, boolean encrypt) {
        JSONObject json = new JSONObject(params);
        // When encrypt is true, the serialized JSON is passed through Utils.encrypt, but the body
        // keeps the JSON media type either way.
        RequestBody body = RequestBody.create(JSON_MEDIATYPE, encrypt ? Utils.encrypt("YOUR_ENCRYPT_KEY", json.toString()) : json.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .tag(tag)
                .build();

        call(request);
    }
}
