/*
 * Caches the logged-in user's profile and flags as one Serializable object in shared preferences.
 * saveUserInfo serializes the object, Base64-encodes the bytes and stores the string under
 * SAVE_KEY. getUserInfo decodes and deserializes that string, and clearUserInfo overwrites it with
 * an empty string. After clearUserInfo, getUserInfo returns null, the same as when nothing was
 * ever saved. The getters and setters only touch the in-memory fields and never write to storage
 * by themselves.
 */
package com.milero.sdk.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.milero.sdk.util.SharePrefUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserInfo implements Serializable{
    /**
     * Fixed so stored strings stay readable; a mismatch makes readObject throw
     * InvalidClassException, which getUserInfo treats as having no user.
     */
    public static final long serialVersionUID = 1L;

    public static final String SAVE_KEY = "ppa_userinfo";

    public String user_id;	//用户在平台的唯一标识
    public String user_name;	//用户登录的账号
    public String user_phone;	//用户手机号码
    public String session_id;	//登录票据
    /**
     * A primitive, so it reads 0 until set, unlike the String fields, which stay null.
     */
    public long guid;
    public String platform_uid;	//平台 uid
    public int is_bindphone;	//用户是否绑定手机号， 1: 已绑定、 0 未绑定
    public int is_idauth;	//用户是否实名，1: 已实名、0 : 未实名
    public int is_adult;	//成人标记
    public int platform_currency;	//该用户当前的平台币数量
    public String remaining_time;
    public String notice_popup;
    public String notice_no_popup;
    public int pkg_discount;
    /**
     * Kept separate from is_idauth; each has its own getter and setter.
     */
    public int id_auth;

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public String getSession_id() {
        return session_id;
    }

    public long getGuid() {
        return guid;
    }

    public String getPlatform_uid() {
        return platform_uid;
    }

    public int getIs_bindphone() {
        return is_bindphone;
    }

    public int getIs_idauth() {
        return is_idauth;
    }

    public int getIs_adult() {
        return is_adult;
    }

    public int getPlatform_currency() {
        return platform_currency;
    }

    public String getRemaining_time() {
        return remaining_time;
    }

    public String getNotice_popup() {
        return notice_popup;
    }

    public String getNotice_no_popup() {
        return notice_no_popup;
    }

    public int getId_auth() {
        return id_auth;
    }

    public int getPkg_discount() {
        return pkg_discount;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public void setPlatform_uid(String platform_uid) {
        this.platform_uid = platform_uid;
    }

    public void setIs_bindphone(int is_bindphone) {
        this.is_bindphone = is_bindphone;
    }

    public void setIs_idauth(int is_idauth) {
        this.is_idauth = is_idauth;
    }

    public void setIs_adult(int is_adult) {
        this.is_adult = is_adult;
    }

    public void setPlatform_currency(int platform_currency) {
        this.platform_currency = platform_currency;
    }

    public void setRemaining_time(String remaining_time) {
        this.remaining_time = remaining_time;
    }

    public void setNotice_popup(String notice_popup) {
        this.notice_popup = notice_popup;
    }

    public void setNotice_no_popup(String notice_no_popup) {
        this.notice_no_popup = notice_no_popup;
    }

    public void setId_auth(int id_auth) {
        this.id_auth = id_auth;
    }

    public void setPkg_discount(int pkg_discount) {
        this.pkg_discount = pkg_discount;
    }

    /**
     * Returns null for a missing or empty entry, or when deserializing throws IOException or
     * ClassNotFoundException. Each call builds a fresh object, so edits to one returned instance
     * do not affect another.
     */
    public static UserInfo getUserInfo() {
        UserInfo mUserInfo = null;
        String userjson = SharePrefUtil.getString(SAVE_KEY, "");
        // The default "" and the value written by clearUserInfo both take this branch and skip
        // decoding.
        if (!TextUtils.isEmpty(userjson)) {
            try {
                byte[] data = Base64.decode(userjson, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                mUserInfo = (UserInfo) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mUserInfo;
    }

    /**
     * Saves a snapshot of the object's current state; later edits need another call. Errors are
     * printed, and the old stored value is then left as it was.
     */
    public static void saveUserInfo(UserInfo mUserInfo) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mUserInfo);
            // Close before toByteArray so the object stream flushes all of its bytes into the
            // buffer.
            oos.close();

            // 把得到 byte[] 的数据经过 base64 处理成字符串，再保存到 sharepreference 中
            String base64Token = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            SharePrefUtil.putString(SAVE_KEY, base64Token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an empty string instead of removing the key, and getUserInfo reads that as no user.
     */
    public static void clearUserInfo() {
        SharePrefUtil.putString(SAVE_KEY, "");
    }
}
