/*
 * Gathers device, app and storage facts for the SDK: a per-install identifier, locale and language
 * switching, CPU and GPU names, storage sizes, version data, permission checks and signs of root.
 * The CPU name, GPU name and identifier are cached in public static fields and also persisted
 * through SharePrefUtil under fixed keys, so a lookup tries memory, then preferences, and only
 * then probes the system. buildAndGetUniqueID picks and stores the identifier, while getUniqueID
 * only reads what was stored. The GPU name is captured indirectly: initGpuInfo attaches a tiny GL
 * view whose renderer writes GPU when its surface is created, and getGPUInfo reads it afterwards.
 * Storage sizes come from StatFs, and failed lookups yield 0.
 */
package com.milero.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.milero.sdk.cp.SdkCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds only static members; its public fields are shared caches written by the methods below and,
 * for GPU, by the GL renderer thread.
 */
public class DeviceUtil {
    /**
     * Filled lazily by getCpuType; it starts as null, which TextUtils.isEmpty treats the same as
     * "".
     */
    public static String CpuType;
    /**
     * Holds "renderer@vendor" once DemoRenderer has run, or "" until then.
     */
    public static String GPU = "";
    public static String Mac = "";
    //手机唯一标识
    public static String UniqueID = "";

    //获取设备的语言分类
    public final static Locale[] LANGUAGE_CATEGORY = new Locale[]{
            Locale.getDefault(),//系统当前语言
            Locale.CHINESE,//中文简体
            Locale.ENGLISH,//英语
            Locale.KOREAN,//韩文
            Locale.TAIWAN//中文繁体
    };

    /**
     * Lookup order: the in-memory value, then an MD5 of SdkCore.oaid if isValidOaid accepts it,
     * otherwise the preference "zryxsystemid" with getUuidFromMac as its default.
     */
    public static String buildAndGetUniqueID(Context context) {
        // 依次 oaid-> 存储-> mac
        if (!TextUtils.isEmpty(UniqueID)) {
            return UniqueID;
        }
        if (isValidOaid(SdkCore.oaid)){
            // A valid OAID wins over any stored id whenever the field is empty, as it is at each
            // new process start, so the result can change once a valid OAID appears.
            UniqueID = MD5.md5sum(SdkCore.oaid);
        } else {
            // Java evaluates the default argument before the lookup, so getUuidFromMac runs even
            // when a stored id exists.
            UniqueID = SharePrefUtil.getString("zryxsystemid", getUuidFromMac(context));
        }
        // The chosen value is written back every time, so a random UUID fallback becomes stable
        // and getUniqueID can later return it.
        SharePrefUtil.putString("zryxsystemid", UniqueID);
        return UniqueID;
    }

    /**
     * 切换app语言
     *
     * @param context
     * @param local
     */
    public static void changeLanguage(Context context, Locale local) {
        // Changes the locale on this Resources object's Configuration in place and then applies
        // it, so only resources read through it after this call use the new language.
        Resources res = context.getResources();
        // 获得设置对象
        Configuration config = res.getConfiguration();
        // 语言
        config.locale = local;
        res.updateConfiguration(config, null);
    }


    /**
     * 检查权限
     */
    public static boolean checkPermission(Context context, String permission) {
        // The check is made against this app's own package; any result other than
        // PERMISSION_GRANTED gives false.
        if (context.getPackageManager().checkPermission(permission,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static String getAppName(Context context) {
        String name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // If the label was given as plain text, labelRes is 0, getString throws, and the catch
            // leaves name as "".
            int labelRes = packageInfo.applicationInfo.labelRes;
            name = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }


    public static long getAvailExternalStorageSizeInKiloBytes() {
        long availableKb = 0;
        String state = Environment.getExternalStorageState();

        // Read-only media still has free space to report; any other state skips the probe and
        // leaves 0.
        if (state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            try {
                File pathFile = Environment.getExternalStorageDirectory();

                StatFs stat = new StatFs(pathFile.getPath());
                @SuppressWarnings("deprecation")
                long blockSize = stat.getBlockSize();
                @SuppressWarnings("deprecation")
                long availableBlocks = stat.getAvailableBlocks();
                // Integer division truncates, e.g. 1,000 free blocks of 4,096 bytes gives
                // 4,096,000 / 1024 = 4,000 KB.
                availableKb = (availableBlocks * blockSize) / 1024;
            } catch (Exception e) {
            }
        }

        return availableKb;
    }

    public static long getAvailInternalStorageSizeInKiloBytes() {
        long availableKb = 0;

        // Measures the data partition; any StatFs failure is swallowed and 0 is returned.
        try {
            File pathFile = Environment.getDataDirectory();
            StatFs stat = new StatFs(pathFile.getPath());
            @SuppressWarnings("deprecation")
            long blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation")
            long availableBlocks = stat.getAvailableBlocks();
            availableKb = (availableBlocks * blockSize) / 1024;
        } catch (Exception e) {
        }

        return availableKb;
    }

    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        // Falls back to the three-letter ISO code only when the two-letter country code is empty.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getISO3Country();
        }
        return country;
    }

    // 获取设备的cpu的信息
    public static String getCpuType() {
        // Three levels: the field, the preference "key_cpu_type", then the shell property.
        if (TextUtils.isEmpty(CpuType)) {
            CpuType = SharePrefUtil.getString("key_cpu_type", "");
            if (TextUtils.isEmpty(CpuType)) {
                Process exec = null;
                InputStream inputStream = null;
                BufferedReader localBufferedReader = null;
                try {
                    // Only the first output line is read; an empty line switches to the
                    // MediaTek-specific property.
                    exec = Runtime.getRuntime().exec("getprop ro.board.platform");
                    inputStream = exec.getInputStream();
                    localBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = localBufferedReader.readLine();
                    if (TextUtils.isEmpty(line)) {
                        CpuType = getMtkType(); // 获取MTK的CPU信息
                    } else {
                        CpuType = line;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utils.closeCloseable(localBufferedReader);
                    Utils.closeCloseable(inputStream);
                }
                // Only a non-empty result is persisted, so a failed probe leaves the field empty
                // and the next call probes again.
                if (!TextUtils.isEmpty(CpuType)) {
                    SharePrefUtil.putString("key_cpu_type", CpuType);
                }
            }
        }
        return CpuType;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the brand; the model comes from getSystemModel.
     */
    public static String getDeviceName() {
        return Build.BRAND;

    }

    public static String getGPUInfo() {
        // Never probes GL itself; the result stays "" until initGpuInfo's renderer has run in this
        // or an earlier session.
        if (TextUtils.isEmpty(GPU)) {
            GPU = SharePrefUtil.getString("key_gpu_info", "");
        }
        return GPU;
    }

    public static String getImei(Context context) {
        return "";
    }

    public static String getMacAddress(Context context) {
        // Always returns this fixed value, which getUuidFromMac treats as invalid.
        return "02:00:00:00:00:00";
    }

    public static String getMobileNumber(Context context) {
        return "";
    }

    /**
     * 获取MTK的CPU信息
     *
     * @return String
     */
    public static String getMtkType() {
        // Returns the first line printed for ro.mediatek.platform, or "" when it is empty or
        // anything fails; the reader and stream are closed in finally.
        InputStream inputStream = null;
        BufferedReader localBufferedReader = null;
        try {
            Process exec = Runtime.getRuntime().exec("getprop ro.mediatek.platform");
            inputStream = exec.getInputStream();
            localBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = localBufferedReader.readLine();
            if (!TextUtils.isEmpty(line)) {
                return line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
        return "";
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getRootDirPath(Context context) {
        // External storage is used only in state MEDIA_MOUNTED; otherwise the path is the app's
        // private files directory plus "yp/".
        if (isSDCardMounted()) {
            String state = Environment.getExternalStorageState();
            // Both branches return a path ending in "/".
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                return Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/";
            }
        }

        return context.getFilesDir().getAbsolutePath() + "/yp/";
    }

    public static String getSimSerialNumber(Context context) {
        String serial = "";
        try {
            // API levels above N read Build.SERIAL; older ones call the hidden
            // SystemProperties.get through reflection, passing the Class as the receiver of the
            // static call. Any failure leaves "".
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                serial = Build.SERIAL;
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    public static long getStorageUsedSize() {
        // Only volumes of type INTERNAL or EXTERNAL returned by StorageUtil.getStorages(false) are
        // summed; other types are skipped.
        List<String> volumePaths = new ArrayList<>();
        List<StorageUtil.StorageVolume> storageVolumes = StorageUtil.getStorages(false);
        for (StorageUtil.StorageVolume v : storageVolumes) {
            switch (v.getType()) {
                case INTERNAL:
                case EXTERNAL:
                    volumePaths.add(v.file.getAbsolutePath());
                    break;
                default:
                    break;
            }
        }
        long totalBytes = 0;
        long availableBytes = 0;
        // An exception on one path stops the loop, so the result covers only the volumes measured
        // before it.
        try {
            Iterator<String> iterator = volumePaths.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                StatFs stat = new StatFs(path);
                long blockSize;
                // The long getters exist from JELLY_BEAN_MR2; in the older branch the int counts
                // are multiplied by the long blockSize, so the products are computed as long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSizeLong();
                    totalBytes += stat.getBlockCountLong() * blockSize;
                    availableBytes += blockSize * stat.getAvailableBlocksLong();
                } else {
                    blockSize = stat.getBlockSize();
                    totalBytes += stat.getBlockCount() * blockSize;
                    availableBytes += stat.getAvailableBlocks() * blockSize;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Used bytes, not KB: e.g. 1,000,000 total blocks and 400,000 free blocks of 4,096 bytes
        // gives 600,000 × 4,096 = 2,457,600,000.
        return totalBytes - availableBytes;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备总的可用存储空间
     */
    public static long getTotalAvailStorageSizeInKiloBytes() {
        // Either term may be 0 on failure or when the medium is missing, and the sum then covers
        // only the other.
        return getAvailInternalStorageSizeInKiloBytes()
                + getAvailExternalStorageSizeInKiloBytes();
    }

    public static String getUniqueID() {
        // Never builds an id: it reads the field, then the preference "zryxsystemid", and gives ""
        // when neither is set.
        if (!TextUtils.isEmpty(UniqueID)) {
            return UniqueID;
        }
        UniqueID = SharePrefUtil.getString("zryxsystemid", "");
        return UniqueID;
    }

    public static String getUuidFromMac(Context c) {
        String mac = getMacAddress(c);
        // The id counts as invalid for an empty MAC, the fixed "02:00:00:00:00:00" value, or any
        // emulator sign; with getMacAddress as shown, invalid is true and each call returns a
        // fresh random UUID.
        boolean invalid = TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equals(mac);
        invalid = invalid || EmulatorUtil.countEmulatorSigns(c) > 0;
        if (!invalid) {
            try {
                return MD5.md5sum(mac);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return UUID.randomUUID().toString();
    }

    /**
     * 获取版本号
     *
     * @return
     */
    public static int getVersionCode(Context context) {
        // Returns 0 when the package lookup fails.
        int version = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取版本名称
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        String packageName = context.getPackageName();
        try {
            // Returns "" only when the package is not found.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean haveRoot() {
        try {
            // Only these two fixed su paths are checked; any throwable, such as a security error,
            // yields false.
            File file = new File("/system/bin/su");
            File file2 = new File("/system/xbin/su");
            if (!file.exists() && !file2.exists()) {// 判断文件是否存在
                return false; // 不存在的情况
            } else {
                return true; // 存在的情况
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    // 获取Gpu图像处理器的信息
    public static void initGpuInfo(Context context, ViewGroup viewgroup) {
        // Skips creating the view when a GPU name is cached or persisted; otherwise adds a 1x1 GL
        // view so a GL context starts and DemoRenderer can record the name. The view is never
        // removed here, and the caller must pass a live ViewGroup on the UI thread.
        if (TextUtils.isEmpty(GPU)) {
            GPU = SharePrefUtil.getString("key_gpu_info", "");
        }
        if (!TextUtils.isEmpty(GPU)) {// 已经获取
            return;
        }
        viewgroup.addView(new DemoGLSurfaceView(context),
                new LinearLayout.LayoutParams(1, 1));
    }

    public static boolean isLanscape(Activity activity) {
        // A square screen counts as not landscape because the comparison is strict.
        return SystemUtils.getScreenWidth(activity) > SystemUtils
                .getScreenHeight(activity);
    }

    // 判断是否有SD存储卡
    public static boolean isSDCardMounted() {
        // Unlike getAvailExternalStorageSizeInKiloBytes, a read-only mount counts as not mounted
        // here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isValidOaid(String oaid) {
        String[] rawBlackOaids = {"00000000-0000-0000-0000-000000000000",
                "null",
                "00000000000000000000000000000000",
                "0000000000000000000000000000000000000000000000000000000000000000",
                "10bb3b3a655455f882d2267eb67b04c8606616fe0ae16d286aef28c01fdd952f",
                "9D3B47110E554E6585500D66510EC6CF397b33a31be8a208a76c8311f026e33c"};
        // Rejects null or empty input and exact, case-sensitive matches with the fixed list;
        // anything else is accepted, including short or malformed strings.
        if (TextUtils.isEmpty(oaid)) {
            return false;
        }
        for (int i = 0; i < rawBlackOaids.length; i++) {
            if (rawBlackOaids[i].equals(oaid)) {
                return false;
            }
        }
        return true;
    }

    public static class DemoGLSurfaceView extends GLSurfaceView {
        public DemoRenderer mRenderer;

        public DemoGLSurfaceView(Context context) {
            super(context);
            try {
                // Asks for 8-bit RGBA with no depth or stencil buffer; if this throws, mRenderer
                // stays null and no renderer is set.
                setEGLConfigChooser(8, 8, 8, 8, 0, 0);
                mRenderer = new DemoRenderer();
                setRenderer(mRenderer);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static class DemoRenderer implements GLSurfaceView.Renderer {
        /**
         * The private constructor means only DeviceUtil and its nested classes can create
         * renderers.
         */
        private DemoRenderer() {
        }

        /**
         * Draws nothing; the class exists only for the surface-created callback.
         */
        @Override
        public void onDrawFrame(GL10 gl10) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglconfig) {
            // Runs on the GL thread; e.g. renderer "R" and vendor "V" give "R@V". The value is
            // persisted under "key_gpu_info" so initGpuInfo skips the view on later runs.
            try {
                // The "renderer@vendor" string is built in a local and set in one step, so other
                // threads never read a partial value. On failure GPU is reset to "".
                String gpu = gl10.glGetString(GL10.GL_RENDERER);
                gpu += "@";
                gpu += gl10.glGetString(GL10.GL_VENDOR);
                GPU = gpu;
                SharePrefUtil.putString("key_gpu_info", GPU);
            } catch (Throwable e) {
                e.printStackTrace();
                GPU = "";
            }
        }
    }

}
