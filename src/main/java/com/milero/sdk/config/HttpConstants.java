/*
 * Builds the base URLs and endpoint URLs the SDK calls. Each server getter returns the sdk.server
 * system property when it is set. Otherwise the mutable isDebug flag chooses TEST_IP or
 * getProductIp's default as the fallback. Endpoint getters such as SERVER, PAY and Log add a fixed
 * path to one of these bases. Nothing is cached, so a call to setIsDebug or a change to the
 * property affects the very next lookup.
 */
package com.milero.sdk.config;

public class HttpConstants {
    // 测试环境
    public static boolean isDebug = false;
    /**
     * This is the fallback base the server getters use when isDebug is true and sdk.server is
     * unset.
     */
    public final static String TEST_IP = "https://gw.game-sdk.example";


    /**
     * 获取H5网页入口
     */
    public static String getProductIp() {
        // The system property sdk.server (e.g. http://127.0.0.1:43210), when set, replaces the host.
        return System.getProperty("sdk.server", "https://gw.game-sdk.example");
    }

    /**
     * 获取H5网页入口
     */
    public static String getProtocolHtml() {
        // This URL is built from getProductIp, so isDebug has no effect on it, and the same holds
        // for getPrivateHtml.
        return getProductIp() + "/site/web/sdk/protocol.html";
    }

    /**
     * 获取隐私政策H5网页入口
     */
    public static String getPrivateHtml() {
        return getProductIp() + "/site/web/sdk/";
    }

    /**
     * 获取SDK类型
     */
    public static String getSdkType() {
        // The single quotes are part of the returned string, so callers receive the value already
        // quoted.
        return "'zryx'";
    }

    /**
     * 设置是否是debug模式，即，请求测试环境还是线上环境
     */
    public static void setIsDebug(boolean isdebug) {
        // This is a static, process-wide setting. It takes effect on the next call to any server
        // or endpoint getter.
        isDebug = isdebug;
    }

    /**
     * 判断当前是否是debug模式
     * @return true 表示是debug模式，即请求的是测试环境
     */
    public static boolean isDebug() {
        return isDebug;
    }


    /**
     * For example, with isDebug true and no property set, this returns TEST_IP. With sdk.server
     * set, it returns that value in either mode.
     */
    public static String USER_SERVER() {
        if (isDebug) {
            return System.getProperty("sdk.server", TEST_IP);
        }
        return getProductIp();
    }

    public static String PAY_SERVER() {
        if (isDebug) {
            return System.getProperty("sdk.server", TEST_IP);
        }
        return getProductIp();
    }

    public static String LOG_SERVER() {
        if (isDebug) {
            return System.getProperty("sdk.server", TEST_IP);
        }
        return getProductIp();
    }

    public static String H5_SERVER() {
        if (isDebug) {
            return System.getProperty("sdk.server", TEST_IP);
        }
        return getProductIp();
    }

    public static String MAGAGER_SERVER() {
        if (isDebug) {
            return System.getProperty("sdk.server", TEST_IP);
        }
        return getProductIp();
    }

    /**
     * The URL is composed on every call from USER_SERVER, so it follows the current debug flag and
     * property.
     */
    public static String SERVER() {
        return USER_SERVER() + "/api/index.php";
    }

    public static String UPLOAD_IMAGE() {
        return USER_SERVER() + "/sdk/file_upload.php";
    }

    public static String Log() {
        return LOG_SERVER() + "/log/event.php";
    }

    public static String PAY_CHECK() {
        return PAY_SERVER() + "/pay/commonapi/check.php";
    }

    public static String PAY() {
        return PAY_SERVER() + "/pay/open.php";
    }

    public static String ACTIVITY_RED_ENVELOPE() {
        // The trailing question mark lets callers append query parameters directly.
        return USER_SERVER() + "/activity/index.html?";
    }

    /**
     * cpa转化数据上报
    **/

    public static String CLICK_EVENT_URL() {
        // Unlike the other getters, this one has its own fallback hosts in each mode. It also uses
        // a different path in debug (/apri/clickevent) than in release (/api/clickevent). A set
        // sdk.server still replaces only the host part.
        if (isDebug()) {
            return System.getProperty("sdk.server", "http://192.168.0.103:9595") + "/apri/clickevent";//本地联调地址
        } else {
            return System.getProperty("sdk.server", "http://umsg.game-sdk.example") + "/api/clickevent";
        }
    }

}
