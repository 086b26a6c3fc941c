package com.milero.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.util.TypeUtils;
import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.user.UserWebViewActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    /** Entry of the APK that carries the downloading user's info, fields separated by "|". */
    private static final String USER_INFO_ENTRY = "META-INF/zr_userinfo";
    private static final String KEY_FIRST_START = "key_first_start";

    // ---- transport ----

    /**
     * AES/ECB/PKCS5Padding with the UTF-8 bytes of key (16 bytes), as Base64 without line breaks.
     */
    public static String encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- config switches: the data of the server's config answer; a missing key reads 0 / "" ----

    private static Object configValue(String key) {
        AppInfo appInfo = SdkCore.get().getAppInfo();
        Map<String, Object> config = appInfo == null ? null : appInfo.getConfig();
        return config == null ? null : config.get(key);
    }

    private static int configInt(String key) {
        Integer value = TypeUtils.castToInt(configValue(key));
        return value == null ? 0 : value;
    }

    private static String configString(String key) {
        Object value = configValue(key);
        return value == null ? "" : value.toString();
    }

    public static boolean isShowFloatView() {
        return configInt("show_float") == 1;
    }

    public static boolean isShowFloatViewCustomer() {
        return configInt("show_float_customer") == 1;
    }

    public static boolean isForcePermission() {
        return configInt("force_permission") == 1;
    }

    public static boolean isQuickRegisterValid() {
        return configInt("quick_register") == 1;
    }

    public static boolean isUseJrtt() {
        return configInt("use_jrtt") == 1;
    }

    /** Smallest order amount, in yuan, that is recorded for the attribution report. */
    public static int getJRTTReportLimit() {
        return configInt("jrtt_report_limit");
    }

    public static boolean isIdauth() {
        return configInt("idauth") == 1;
    }

    public static boolean isForceIdauth() {
        return configInt("force_idauth") == 1;
    }

    public static boolean isShowIdauthOnPay() {
        return configInt("idauth_on_pay") == 1;
    }

    public static int getSdkType() {
        return configInt("sdk_type");
    }

    /** A QQ number or an http(s) address of the customer service; "" when there is none. */
    public static String getQQCustomerNum() {
        return configString("qq_customer");
    }

    public static String getWxGZHName() {
        return configString("wx_gzh_name");
    }

    public static String getWxPayRefer() {
        return configString("wx_pay_refer");
    }

    // ---- validators: each toasts its reason when it returns false ----

    private static boolean check(Context context, String value, String regex, String emptyTip, String errorTip) {
        if (TextUtils.isEmpty(value)) {
            ToastUtil.show(context, ResourceUtil.getString(context, emptyTip));
            return false;
        }
        if (!value.matches(regex)) {
            ToastUtil.show(context, ResourceUtil.getString(context, errorTip));
            return false;
        }
        return true;
    }

    /** 4 to 20 letters, digits or underscores. */
    public static boolean checkAccount(Context context, String account) {
        return check(context, account, "[A-Za-z0-9_]{4,20}", "ppa_util_account_empty", "ppa_util_account_error");
    }

    /** 6 to 20 characters without spaces. */
    public static boolean checkPassword(Context context, String password) {
        return check(context, password, "\\S{6,20}", "ppa_util_password_empty", "ppa_util_password_error");
    }

    /** 11 digits starting with 1. */
    public static boolean checkPhone(Context context, String phone) {
        return check(context, phone, "1\\d{10}", "ppa_util_phone_empty", "ppa_util_phone_error");
    }

    /** 4 to 6 digits. */
    public static boolean checkVerifyCode(Context context, String code) {
        return check(context, code, "\\d{4,6}", "ppa_util_verifycode_empty", "ppa_util_verifycode_error");
    }

    /** 2 to 15 Chinese characters (a middle dot allowed). */
    public static boolean checkRealName(Context context, String name) {
        return check(context, name, "[\\u4e00-\\u9fa5·]{2,15}", "ppa_util_realname_empty", "ppa_util_realname_error");
    }

    /** 18 characters: 17 digits, then a digit or X. */
    public static boolean checkIdCardNum(Context context, String idCard) {
        return check(context, idCard, "\\d{17}[\\dXx]", "ppa_util_idcard_empty", "ppa_util_idcard_error");
    }

    /** False on an emulator, where registering and sending codes are refused. */
    public static boolean isAllowRegister(Context context) {
        return EmulatorUtil.countEmulatorSigns(context) == 0;
    }

    public static boolean isNumeric(String str) {
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str);
    }

    // ---- text ----

    /** "13812345678" becomes "138****5678"; shorter values are returned as they are. */
    public static String maskPhoneNum(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** Formats epoch seconds with pattern, e.g. "MM-dd HH:mm". */
    public static String getDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    /**
     * Remaining time as text: whole days ("3天") from one day on, then hours, then minutes;
     * zero or less is the expired text.
     */
    public static String convertTime(int seconds) {
        Context context = SdkCore.get().getApp();
        if (seconds <= 0) {
            return ResourceUtil.getString(context, "ppa_util_time_expired");
        }
        if (seconds >= 24 * 3600) {
            return seconds / (24 * 3600) + ResourceUtil.getString(context, "ppa_coupon_time_str_day");
        }
        if (seconds >= 3600) {
            return String.format(ResourceUtil.getString(context, "ppa_util_time_hour"), seconds / 3600);
        }
        return String.format(ResourceUtil.getString(context, "ppa_util_time_minute"), Math.max(1, seconds / 60));
    }

    // ---- bitmaps and files ----

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Shrinks bitmap by factor, e.g. 2.2f turns 2200x1100 into 1000x500. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float factor) {
        int width = Math.max(1, (int) (bitmap.getWidth() / factor));
        int height = Math.max(1, (int) (bitmap.getHeight() / factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Writes bitmap as a JPEG into the cache directory; null when it cannot be written. */
    public static File convertBitmapToFile(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            LogUtil.e(e);
            return null;
        } finally {
            closeCloseable(out);
        }
    }

    /** Closes c, which may be null; a failure to close is ignored. */
    public static void closeCloseable(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    // ---- app and channel info ----

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The manifest meta-data value of key as text, "" when absent. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Channel tags, from the meta-data "tag1".."tag4"; tag1 is the numeric deal id. */
    public static String getTag1(Context context) {
        return getMetaData(context, "tag1");
    }

    public static String getTag2(Context context) {
        return getMetaData(context, "tag2");
    }

    public static String getTag3(Context context) {
        return getMetaData(context, "tag3");
    }

    public static String getTag4(Context context) {
        return getMetaData(context, "tag4");
    }

    /**
     * Field index of the user info that the download page packed into the APK (USER_INFO_ENTRY):
     * 2 is the account, 3 the password, 6 the cp info. "" when the APK carries none.
     */
    public static String readUserInfo(int index) {
        ZipFile apk = null;
        try {
            apk = new ZipFile(SdkCore.get().getApp().getPackageCodePath());
            ZipEntry entry = apk.getEntry(USER_INFO_ENTRY);
            if (entry == null) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(apk.getInputStream(entry), StandardCharsets.UTF_8));
            String line = reader.readLine();
            String[] fields = line == null ? new String[0] : line.trim().split("\\|", -1);
            return index < fields.length ? fields[index] : "";
        } catch (IOException e) {
            return "";
        } finally {
            closeCloseable(apk);
        }
    }

    /** True only on the first call after the app is installed. */
    public static boolean isFirstStart() {
        boolean first = SharePrefUtil.getBoolean(KEY_FIRST_START, true);
        if (first) {
            SharePrefUtil.putBoolean(KEY_FIRST_START, false);
        }
        return first;
    }

    /**
     * Opens the customer service: a value starting with "http" as a web page, any other as a QQ
     * number through the mqqwpa chat scheme. With no app for the chat, a toast says so.
     */
    public static void openQQCustomer(Context context, String qqNum) {
        if (qqNum.startsWith("http")) {//为网页链接
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqNum)));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNum));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_announcement_dy_install_tips"));
        }
    }

    /** Opens the privacy policy page from the server in UserWebViewActivity. */
    public static void openPrivatActivity(Context context) {
        String url = HttpConstants.getPrivateHtml() + "private.html";
        context.startActivity(UserWebViewActivity.createIntent(context, url, ResourceUtil.getString(context, "ppa_util_private_title")));
    }
}
