/*
 * Builds the signed "update" request of type reset_passwd. The new password never goes in as
 * typed. "data" carries its salted MD5, and "token" comes from getToken using the same time string
 * stored as "time".
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.util.MD5;

import java.util.HashMap;
import java.util.Map;

public class UserFindPasswdRequestInfo {
    public static Map<String, Object> buildParames(Context context ,String name, String passwd,String code){
        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time,userId);

        // The request type, not apitype, marks this as a password reset.
        params.put("apitype", "update");
        params.put("code", code); //短信验证码
        params.put("data", MD5.md5sum(passwd + CommonRequestInfo.LOGIN_SESSION_SALT)); //MD5(password + LOGIN_SESSION_SALT)
        params.put("name", name);
        params.put("token", CommonRequestInfo.getToken(passwd, time)); //使用MD5（password + LOGIN_SESSION_SALT）而不是明文password
        params.put("type", "reset_passwd");
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;
    }
}
