/*
 * Builds the payloads for session reporting. The two build*RequestInfo methods return
 * tab-separated lines. Each begins with an action constant, and its later fields follow a fixed
 * order the receiver must match. The enter-server and heartbeat methods return signed maps built
 * on CommonRequestInfo.addParams, with role fields taken from SdkCore.
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class LogRequestInfo {
    /**
     * Action names written as the first field of the start and alive records.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_ALIVE = "alive";

    public static String buildRequestInfo(Context context) {

        // Unlike the alive record, this one gets the id through buildAndGetUniqueID.
        String uniqueID = DeviceUtil.buildAndGetUniqueID(context);

        StringBuilder builder = new StringBuilder();

        // Nineteen fields in order: action, four tags, unique id, OS, system version, model,
        // package name, version code, version name, SDK version, imei, device id, SIM serial,
        // first-start flag, oaid and MAC, with no trailing tab. Spaces in the model become
        // hyphens, so "Pixel 7" is sent as "Pixel-7". A null value is written as the text null.
        builder.append(ACTION_START).append("\t")
                .append(Utils.getTag1(context)).append("\t")
                .append(Utils.getTag2(context)).append("\t")
                .append(Utils.getTag3(context)).append("\t")
                .append(Utils.getTag4(context)).append("\t")
                .append(uniqueID).append("\t")
                .append("Android").append("\t")
                .append(DeviceUtil.getSystemVersion()).append("\t")
                .append(DeviceUtil.getSystemModel().replace(" ", "-")).append("\t")
                .append(DeviceUtil.getPackageName(context)).append("\t")
                .append(DeviceUtil.getVersionCode(context)).append("\t")
                .append(DeviceUtil.getVersionName(context)).append("\t")
                .append(SdkCore.get().getAppInfo().getSdkVersion()).append("\t")
                .append(DeviceUtil.getImei(context)).append("\t")
                .append(DeviceUtil.getDeviceId(context)).append("\t")
                .append(DeviceUtil.getSimSerialNumber(context)).append("\t")
                .append(Utils.isFirstStart()).append("\t")
                .append(SdkCore.oaid).append("\t")
                .append(DeviceUtil.getMacAddress(context));

        return builder.toString();
    }


    /**
     * The alive record has eleven fields: action, four tags, unique id, user id, then server id,
     * role id, role name and role level.
     */
    public static String buildAliveRequestInfo(Context context) {

        String tag1 = Utils.getTag1(context);
        String uniqueID = DeviceUtil.getUniqueID();
        StringBuilder builder = new StringBuilder();

        builder.append(ACTION_ALIVE).append("\t")
                .append(tag1).append("\t")
                .append(Utils.getTag2(context)).append("\t")
                .append(Utils.getTag3(context )).append("\t")
                .append(Utils.getTag4(context)).append("\t")
                .append(uniqueID).append("\t")
                .append(AccountManager.get().getUid()).append("\t");//user_id

        // With no role, the four role fields are empty, but their tabs are still written, so the
        // record keeps eleven fields.
        if (SdkCore.get().getRole() != null) {
            builder.append(SdkCore.get().getRole().getServerId()).append("\t")//server_id
                    .append(SdkCore.get().getRole().getRoleId()).append("\t") //role_id
                    .append(SdkCore.get().getRole().getRoleName()).append("\t")//role_name
                    .append(SdkCore.get().getRole().getRoleLevel());//role_level
        } else {
            builder.append("").append("\t") //server_id
                    .append("").append("\t") //role_id
                    .append("").append("\t") //role_name
                    .append("");//role_level
        }

        // The record always ends with a tab after role_level, unlike the start record.
        builder.append("\t");

        return builder.toString();
    }

    /**
     * The account id goes under "uid" here, not "user_id" as in the other builders.
     */
    public static Map<String, Object> buildEnterserverParames(Context context) {

        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis() / 1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time, userId);

        params.put("apitype", "enterserver");
        params.put("uid", AccountManager.get().getUid());
        // With no role, every role field is an empty string, so role_level is "" instead of an
        // int. createSign turns both into text either way.
        if (SdkCore.get().getRole() != null) {
            params.put("server_id", SdkCore.get().getRole().getServerId());
            params.put("role_id", SdkCore.get().getRole().getRoleId());
            params.put("role_name", SdkCore.get().getRole().getRoleName());
            params.put("role_level", SdkCore.get().getRole().getRoleLevel());
            params.put("server_name",SdkCore.get().getRole().getServerName());
        } else {
            params.put("server_id", "");
            params.put("role_id", "");
            params.put("role_name", "");
            params.put("role_level", "");
            params.put("server_name","");
        }

        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        return params;
    }
    /**
     * Same fields as the enter-server map; only the apitype value differs.
     */
    public static Map<String, Object> buildHeartbeatParames(Context context) {
        Map<String, Object> params = new HashMap<String, Object>();

        String time = (System.currentTimeMillis() / 1000) + "";
        String userId = "";

        CommonRequestInfo.addParams(params, context, time, userId);

        params.put("apitype", "heartbeat");

        params.put("uid", AccountManager.get().getUid());

        if (SdkCore.get().getRole() != null) {
            params.put("server_id", SdkCore.get().getRole().getServerId());
            params.put("role_id", SdkCore.get().getRole().getRoleId());
            params.put("role_name", SdkCore.get().getRole().getRoleName());
            params.put("role_level", SdkCore.get().getRole().getRoleLevel());
            params.put("server_name",SdkCore.get().getRole().getServerName());
        } else {
            params.put("server_id", "");
            params.put("role_id", "");
            params.put("role_name", "");
            params.put("role_level", "");
            params.put("server_name","");
        }
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        return params;
    }
}
