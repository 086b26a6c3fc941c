/*
 * Builds the signed "add_work_order" request for a support ticket. It adds title, type, content,
 * contact phone, code and images to the common fields, plus an empty video field, then signs last.
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

public class WorkOrderInfo {

    public static Map<String, Object> buildRequestInfo(Context context, String title, int type, String content,String userPhone,String images,String code) {
        String time = "" + System.currentTimeMillis() / 1000;
        // The current account id is passed to addParams and also stored under "user_id".
        String userId = AccountManager.get().getUid();

        Map<String, Object> params = new HashMap<String, Object>();
        CommonRequestInfo.addParams(params, context, time, userId);
        params.put("apitype", "add_work_order");
        params.put("order_title",title);
        params.put("order_type",type);
        params.put("user_id", userId);
        params.put("code",code);
        params.put("content",content);
        params.put("user_phone",userPhone);
        // images is wrapped as one quoted array element, so a.png becomes ["a.png"]. A string with
        // several names is still one element.
        String imagesString = String.format("[\"%s\"]",images);
        params.put("images",imagesString);
        params.put("video","");
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        return params;
    }
}
