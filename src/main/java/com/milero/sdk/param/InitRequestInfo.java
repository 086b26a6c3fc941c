/*
 * Builds the signed "config" request, which carries the caller's platform string. Unlike most
 * builders it skips CommonRequestInfo.addParams and fills similar fields itself. It leaves tag1,
 * tag3, tag4, device and user_id empty. It adds a stored deal id and the package version code
 * before signing.
 */
package com.milero.sdk.param;

import android.content.Context;
import android.text.TextUtils;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class InitRequestInfo {
    public static Map<String, Object> buildParames(Context context ,String platform){
        Map<String, Object> params = new HashMap<String, Object>();

        String time = "" + System.currentTimeMillis() / 1000;
        String macAddress = DeviceUtil.getMacAddress(context);
        String imei = DeviceUtil.getImei(context);

        String tag1 = "";
        String tag2 = Utils.getTag2(context);
        String tag3 = "";
        String tag4 = "";

        //渠道通过sdk获取
        String dealid = SharePrefUtil.getDealId();

        // The stored deal id is kept only if it is non-empty, passes Utils.isNumeric and has at
        // least ten characters. A seven-digit id, for example, is sent as an empty string.
        if (TextUtils.isEmpty(dealid) || !Utils.isNumeric(dealid) || dealid.length() < 10) {
            dealid = "";
        }

        params.put("app_id", SdkCore.get().getAppInfo().getAppId());
        params.put("tag1", tag1);
        params.put("tag2", tag2);
        params.put("tag3", tag3);
        params.put("tag4", tag4);
        params.put("time", time);
        params.put("ver", 1);
        params.put("os", "Android");
        params.put("pkg_name", DeviceUtil.getPackageName(context));//包名
        params.put("sdk_ver", SdkCore.get().getAppInfo().getSdkVersion());//SDK版本

        params.put("imei", null == imei ? "" : imei);
        params.put("oaid", SdkCore.oaid);
        params.put("mac", null == macAddress ? "" : macAddress);
        params.put("device","");
        params.put("deal_id",dealid);
        params.put("apitype", "config");
        params.put("pkg_ver", DeviceUtil.getVersionCode(context)); //包版本号
        params.put("user_id", "");
        params.put("platform",platform);

        // Signed after every field above, so all of them are covered.
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);
        return params;
    }
}
