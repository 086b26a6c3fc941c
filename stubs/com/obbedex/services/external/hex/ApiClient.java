// Stand-in for the SDK server client (ApiClient), which cannot be had here. It asks the server
// stand-in at System property sdk.server on a background thread and answers on the main thread.
package com.obbedex.services.external.hex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public final class ApiClient {

    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /** GET /gift/list, answer {"ret":0,"data":{"giftList":[...]}}. */
    public void getGiftList(final ApiCallback<GiftListResponse> callback) {
        new Thread(() -> {
            try (InputStream in = new URL(System.getProperty("sdk.server") + "/gift/list").openStream()) {
                JSONObject answer = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                if (answer.getIntValue("ret") != 0) {
                    callback.activity.runOnUiThread(() -> callback.onFailure(answer.getString("msg")));
                    return;
                }
                GiftListResponse data = answer.getObject("data", GiftListResponse.class);
                callback.activity.runOnUiThread(() -> callback.onSuccess(data));
            } catch (Exception e) {
                callback.activity.runOnUiThread(() -> callback.onFailure(String.valueOf(e)));
            }
        }).start();
    }
}
