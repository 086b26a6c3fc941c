/*
 * Builds signed "register" requests, one for a plain account name and one for a phone number with
 * a verification code. Both send the password only as its salted MD5 and sign the map last.
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.util.MD5;

import java.util.HashMap;
import java.util.Map;

public class UserRegisterRequestInfo {
    public static Map<String, Object> buildParames(Context context ,String name, String passwd){
        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time,userId);

        params.put("apitype", "register");
        params.put("name", name);
        params.put("passwd", MD5.md5sum(passwd + CommonRequestInfo.LOGIN_SESSION_SALT)); //MD5(password + LOGIN_SESSION_SALT)
        // code is present even when empty, so both forms send the same set of keys.
        params.put("code", "");

        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;
    }


    /**
     * The phone goes under "name", and the caller's verification code replaces the empty code of
     * the name-only form.
     */
    public static Map<String, Object> buildPhoneParames(Context context ,String phone, String passwd, String code) {
        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time,userId);
        params.put("apitype", "register");

        params.put("name", phone);
        params.put("passwd", MD5.md5sum(passwd + CommonRequestInfo.LOGIN_SESSION_SALT)); //MD5(password + LOGIN_SESSION_SALT)
        params.put("code", code);

        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;
    }

}
