/*
 * Builds signed maps for payment. buildRequestInfo opens an order using the common fields from
 * addParams plus amount, role, coupon and optional password and discount fields. The coupon-list
 * and currency requests skip addParams and carry only app id, time, user id and their own fields.
 * Every method stores the sign last, computed over all fields before it.
 */
package com.milero.sdk.param;

import android.content.Context;
import android.text.TextUtils;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

public class OrderRequestInfo {

    /**
     * money travels as float text, so 30f is sent as "30.0". payType, role_level and discount stay
     * ints, and createSign turns them into their digits.
     */
    public static Map<String, Object> buildRequestInfo(Context context, float money, String appOrderId, String desc,
                                                       int payType, String serverId, String serverName, String roleId, String roleName,
                                                       int role_level, String appData,String userPasswd, int discount,String userCouponId) {
        String time = "" + System.currentTimeMillis() / 1000;
        String userId = AccountManager.get().getUid();

        Map<String, Object> params = new HashMap<String, Object>();
        CommonRequestInfo.addParams(params, context, time, userId);

        params.put("apitype", "open");
        params.put("is_h5_pay", "1");
        params.put("app_data", appData);
        params.put("app_order_id", appOrderId);
        params.put("desc", desc);
        params.put("money", money + "");
        params.put("pay_type", payType);
        params.put("server_id", serverId);
        params.put("server_name", serverName);
        params.put("role_id", roleId);
        params.put("role_name", roleName);
        params.put("role_level", role_level);
        params.put("user_coupon_id",userCouponId);
        params.put("user_id", AccountManager.get().getUid());
        // user_passwd is put in, and so covered by the sign, only when it is non-empty.
        if (!TextUtils.isEmpty(userPasswd)) {
            params.put("user_passwd",userPasswd);
        }
        // A positive discount adds the discount and sets order_type to 4. Zero or a negative value
        // leaves both keys out.
        if (discount > 0) {
            params.put("discount", discount);
            params.put("order_type", 4);
        }
        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        return params;
    }

    /**
     * The page number goes into the map unchanged, next to the amount as float text.
     */
    public static Map<String, Object> buildCouponRequestInfo(float money,int page) {
        Map<String, Object> params = new HashMap<>();

        params.put("app_id", SdkCore.get().getAppInfo().getAppId());
        params.put("money",money + "");
        params.put("page",page);
        // The time here is a long count of seconds, not text; createSign yields the same digits
        // either way.
        params.put("time", System.currentTimeMillis() / 1000);
        params.put("user_id", AccountManager.get().getUid());

        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        return params;
    }

    public static Map<String, Object> buildCurrencyRequestInfo() {
        Map<String, Object> params = new HashMap<>();

        params.put("app_id", SdkCore.get().getAppInfo().getAppId());
        params.put("time", System.currentTimeMillis() / 1000);
        params.put("user_id", AccountManager.get().getUid());

        String sign = CommonRequestInfo.createSign(params);
        params.put("sign", sign);

        return params;
    }
}
