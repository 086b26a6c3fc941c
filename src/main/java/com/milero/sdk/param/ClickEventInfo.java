/*
 * Describes one UI click and turns it into a signed parameter map. Callers set eventId, clickType
 * (one of the code constants) and clickDesc, then call buildParames. That method adds app,
 * channel, device, account and role fields and a time stamp. It signs them with
 * NewHeartbeatInfo.getSign rather than CommonRequestInfo.createSign.
 */
package com.milero.sdk.param;

import android.content.Context;

import com.milero.sdk.cp.RoleInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ClickEventInfo {
    /**
     * Codes meant for clickType; the comments beside them name the screen or action each one
     * marks.
     */
    public  final  static int ClickLogin = 1001;//登录界面
    public  final  static int ClickFloatViewMessage = 1002;  //点击浮框消息
    public  final  static int ClickUseCoupon = 1003;  // 点击使用优惠券
    public  final  static int ClickGetMsg = 1004;// get短信验证码
    public  final  static int ClickMsgEvent = 1005; //点击短信验证码

    public String eventId;
    public int clickType; //点击类型
    public String clickDesc; //点击描述

    public Map<String, Object> buildParames(Context context) {
        Map<String, Object> params = new HashMap<>();

        long currentTime = System.currentTimeMillis() / 1000;
        try {

            params.put("click_type", clickType);
            params.put("click_desc", clickDesc);
            params.put("event_id", eventId);
            // The app id and tag1 are parsed as numbers, and a non-numeric value throws
            // NumberFormatException. The catch below absorbs it and returns the map with every
            // field from this point on missing, the sign included.
            params.put("game2_id", Integer.parseInt(SdkCore.get().getAppInfo().getAppId()));
            params.put("deal_id", Long.parseLong(Utils.getTag1(context)));
            params.put("unique_id", DeviceUtil.getUniqueID());
            params.put("device_model", DeviceUtil.getSystemModel());
            params.put("sdk_version", SdkCore.get().getAppInfo().getSdkVersion());
            params.put("pkg_name", DeviceUtil.getPackageName(context));
            params.put("device_version", DeviceUtil.getSystemVersion());
            params.put("user_id", AccountManager.get().getUid());
            // Without a role, server_id and role_id are empty strings and role_level stays 0.
            int roleLevel = 0;
            RoleInfo roleInfo = SdkCore.get().getRole();
            if (roleInfo != null) {
                params.put("server_id", roleInfo.getServerId());
                params.put("role_id", roleInfo.getRoleId());
                roleLevel = roleInfo.getRoleLevel();
            } else {
                params.put("server_id", "");
                params.put("role_id", "");
            }
            params.put("role_level", roleLevel);

            params.put("mac_address", DeviceUtil.getMacAddress(context));
            params.put("oaid", SdkCore.oaid);
            params.put("phone_num",AccountManager.get().getUserPhone());
            // The time goes in as an int count of seconds, whereas the builders using addParams
            // send it as text.
            params.put("time", (int) currentTime);
            // The sign is taken only after every other field is in, so it covers all of them.
            String md5 = NewHeartbeatInfo.getSign(params);
            params.put("sign", md5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;

    }
}
