/*
 * Holds the app-level SDK settings and a free-form config map, and persists the whole object to
 * shared preferences. To save, it Java-serializes the object, Base64-encodes the bytes and stores
 * the string under SAVE_KEY; getAppinfo reverses those steps. setConfig is the only setter that
 * writes through to storage. The other setters change only the in-memory object, so their changes
 * are stored only if setConfig or saveAppinfo is called later.
 */
package com.milero.sdk.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.SharePrefUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class AppInfo implements Serializable {
    /**
     * Kept fixed so strings saved earlier still deserialize; changing it makes readObject throw
     * InvalidClassException, an IOException, so getAppinfo returns null.
     */
    public static final long serialVersionUID = 1L;

    public static final String SAVE_KEY = "ppa_appinfo_config";

    public String appId; //应用 id
    public String appKey; //应用的验证 key
    public boolean isLanscape; //是否横屏
    public String apiVersion; //平台 api 版本
    public String adId; //广告 id
    public String sdkVersion; //sdk 版本
    public String channelId; //渠道 id

    /**
     * Starts null and is replaced as a whole by setConfig; its values must be Serializable or the
     * save fails.
     */
    public Map<String, Object> config = null;

    public AppInfo(String appId, String appKey, boolean isLanscape, String apiVersion, String adId, String sdkVersion, String channelId) {
        this.appId = appId;
        this.appKey = appKey;
        this.isLanscape = isLanscape;
        this.apiVersion = apiVersion;
        this.adId = adId;
        this.sdkVersion = sdkVersion;
        this.channelId = channelId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isLanscape() {
        return isLanscape;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getAdId() {
        return adId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
        // Saves after the assignment so the stored copy already contains the new map.
        saveAppinfo(this);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setLanscape(boolean lanscape) {
        isLanscape = lanscape;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Returns null when nothing is stored or when decoding fails with IOException or
     * ClassNotFoundException. It logs at error level on every call, even when nothing is stored.
     */
    public static AppInfo getAppinfo(){
        LogUtil.e("由于被系统清理，从sharepreference中读取数据");
        AppInfo mAppInfo = null;
        String userjson = SharePrefUtil.getString(SAVE_KEY, "");
        // A missing key yields the default "", so the object stays null without trying to decode.
        if (!TextUtils.isEmpty(userjson)) {
            try {
                byte[] data = Base64.decode(userjson, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                mAppInfo = (AppInfo) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mAppInfo;
    }

    /**
     * Failures are printed and not rethrown, so on error the previously stored string stays in
     * place.
     */
    public static void saveAppinfo(AppInfo mAppInfo) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mAppInfo);
            // Closing flushes the object stream into the byte buffer; reading the buffer before
            // this could miss data.
            oos.close();

            // 把得到 byte[] 的数据经过 base64 处理成字符串，再保存到 sharepreference 中
            String base64Token = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            SharePrefUtil.putString(SAVE_KEY, base64Token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", isLanscape=" + isLanscape +
                ", apiVersion='" + apiVersion + '\'' +
                ", adId='" + adId + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", channelId='" + channelId + '\'' +
                ", config=" + config +
                '}';
    }
}
