package com.milero.sdk.param;

import java.util.Map;

/**
 * Signs the requests of the click-event service.
 */
public class NewHeartbeatInfo {

    /**
     * Same rule as the main server's sign (CommonRequestInfo.createSign): the values in key order,
     * then the app key, through MD5.
     */
    public static String getSign(Map<String, Object> params) {
        return CommonRequestInfo.createSign(params);
    }
}
