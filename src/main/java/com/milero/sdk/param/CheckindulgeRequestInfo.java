/*
 * Builds signed parameter maps for two account checks, one carrying an amount and one without.
 * Each method fills the shared fields through CommonRequestInfo.addParams, adds its own api type
 * and the current account id, then signs the map last so the signature covers every field put in
 * before it.
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

public class CheckindulgeRequestInfo {
    public static Map<String, Object> buildParames(Context context ,float money){

        Map<String, Object> params = new HashMap<String, Object>();

        // Seconds since the epoch as text, handed to addParams, which stores it as the "time"
        // field.
        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";
        CommonRequestInfo.addParams(params,context, time,userId);

        params.put("apitype", "checkindulege");
        params.put("user_id", AccountManager.get().getUid());
        // The float goes in as text, so 6f is sent as "6.0".
        params.put("money", money + "");

        // The sign is computed before it is stored, so it never covers itself.
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;

    }

    public static Map<String, Object> buildCheckUnderAgeParames(Context context){
        Map<String, Object> params = new HashMap<String, Object>();
        String time = (System.currentTimeMillis()/1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params,context, time,userId);

        params.put("apitype", "check_under_age_action");
        params.put("user_id", AccountManager.get().getUid());

        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;

    }
}
