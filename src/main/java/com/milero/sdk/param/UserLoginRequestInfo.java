/*
 * Builds the signed "login" request. The password appears only inside the getToken token, which is
 * tied to this request's time string.
 */
package com.milero.sdk.param;

import android.content.Context;
import android.text.TextUtils;

import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class UserLoginRequestInfo {
    public static Map<String, Object> buildParames(Context context, String phone, String passwd){
        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time,userId);

        params.put("apitype", "login");

        params.put("name", phone);
        params.put("token", CommonRequestInfo.getToken(passwd, time));
        // If Utils.readUserInfo(6) returns text, it is parsed as an int, and a value from 1 to 99
        // adds pkg_type "2". Other numbers leave pkg_type out, and non-numeric text throws
        // NumberFormatException out of this method.
        String cp_info = Utils.readUserInfo(6);
        if(!TextUtils.isEmpty(cp_info)){
            int cp = Integer.parseInt(cp_info);
            if(cp > 0 && cp < 100){
                params.put("pkg_type", "2");
            }
        }
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;
    }
}
