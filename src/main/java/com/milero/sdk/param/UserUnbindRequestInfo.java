/*
 * Builds the signed "update" request of type unbind_phone on top of the common fields. The phone
 * goes in "name", uname in "data" and the code in "code", and the sign is added last.
 */
package com.milero.sdk.param;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UserUnbindRequestInfo {

    public static Map<String, Object> buildParames(Context context , String phone,String uname, String code) {
        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time,userId);

        params.put("apitype", "update");
        params.put("code", code);
        params.put("data", uname);
        params.put("name", phone);
        // reset_passwd重置密码  unbind_phone解绑手机号
        params.put("type", "unbind_phone");
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;

    }
}
