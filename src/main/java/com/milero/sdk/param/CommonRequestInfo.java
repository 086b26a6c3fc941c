/*
 * Holds the helpers every request builder here relies on. addParams fills the app, channel-tag and
 * device fields each request carries, createSign turns a finished map into an MD5 signature, and
 * getToken derives a login token from a password. Builders call addParams first, add their own
 * fields, then call createSign last and store its result under "sign".
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.MD5;
import com.milero.sdk.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CommonRequestInfo {

    /**
     * Salt appended to a password before hashing, both in getToken and where builders send a
     * hashed password.
     */
    public static final String LOGIN_SESSION_SALT = "YOUR_LOGIN_SESSION_SALT";

    public static void addParams(Map<String, Object> params, Context context, String time, String userId) {
        String macAddress = DeviceUtil.getMacAddress(context);
        String imei = DeviceUtil.getImei(context);

        AppInfo appInfo = SdkCore.get().getAppInfo();
        // If the SDK has no app info yet, the two ids go in as empty strings and the call goes on
        // without throwing.
        if (appInfo == null) {
            LogUtil.e("CommonRequestInfo.addParams: appInfo is null, SDK not initialized");
            params.put("app_id", "");
            params.put("sdk_ver", "");
        } else {
            params.put("app_id", appInfo.getAppId());
            params.put("sdk_ver", appInfo.getSdkVersion());
        }

        params.put("tag1", Utils.getTag1(context));
        params.put("tag2", Utils.getTag2(context));
        params.put("tag3", Utils.getTag3(context));
        params.put("tag4", Utils.getTag4(context));
        params.put("time", time);
        params.put("ver", 1);
        params.put("os", "Android");
        params.put("pkg_name", DeviceUtil.getPackageName(context));
        // A null imei or MAC becomes an empty string, so neither key is left holding null.
        params.put("imei", null == imei ? "" : imei);
        params.put("oaid", SdkCore.oaid);
        params.put("mac", null == macAddress ? "" : macAddress);
        params.put("device", DeviceUtil.getUniqueID());
        params.put("unique_id", DeviceUtil.getUniqueID());
    }

    public static String createSign(Map<String, Object> params) {
        // Sorting the keys fixes the join order whatever the HashMap order is. Only the values are
        // joined, with no key names or separators: {app_id=5, time=100} yields "5100" followed by
        // the app key.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        StringBuilder strParam = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);

            Object o = params.get(key);
            String value = "";

            // A null value adds an empty string, while other values add their toString text.
            if(o != null) {
                value = value + params.get(key);
            }
            strParam.append(value);
        }

        String md5 = MD5.md5sum(strParam + SdkCore.get().getAppInfo().getAppKey());

        return md5;
    }

    public static String getToken(String passwd, String time) {
        // The token is the MD5 of app id, app key, salted password hash and time joined together,
        // so it differs for every time stamp.
        String md5Passwd = MD5.md5sum(passwd + LOGIN_SESSION_SALT);
        return MD5.md5sum(SdkCore.get().getAppInfo().getAppId() + SdkCore.get().getAppInfo().getAppKey()
                + md5Passwd + time);
    }
}
