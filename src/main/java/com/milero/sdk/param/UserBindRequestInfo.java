/*
 * Builds the signed "update" request of type bindphone on top of the common fields. The phone goes
 * in "data", the caller's type string in "name" and the code in "code". The sign is computed last
 * over all of them.
 */
package com.milero.sdk.param;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UserBindRequestInfo {
    public static Map<String, Object> buildParames(Context context , String type, String phone, String code){

        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time,userId);

        params.put("apitype", "update");
        params.put("code", code);
        params.put("data", phone);
        params.put("name", type);
        params.put("type", "bindphone");
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;

    }
}
