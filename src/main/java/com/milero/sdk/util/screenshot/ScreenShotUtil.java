/*
 * Captures an activity's root view into a bitmap scaled to 80% and saves it as a timestamped JPEG,
 * either at once (cutScreen(Activity)) or after the user confirms in a dialog (cutScreen(Activity,
 * listener)). The flows share static state: bmp holds the latest capture, mListener the caller's
 * callback, and isAutoSave decides whether SaveBitmapToAlbum also saves. When write permission is
 * missing, each flow requests it with its own request code, and the host activity must pass the
 * result to onRequestPermissionsResult, which resumes the matching flow. saveBitmap inserts
 * straight into MediaStore on Q and later and writes a file under DCIM on older releases.
 */
package com.milero.sdk.util.screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.view.dialog.CommonDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenShotUtil {
    /**
     * Latest capture. SaveBitmapToAlbum sets it, and both dialog buttons clear it after use.
     */
    public static Bitmap bmp;
    /**
     * Set only by the dialog flow; the permission handler and the dialog callbacks report to it
     * when it is non-null.
     */
    public static CutScreenListener mListener;
    /** 裁剪屏幕的请求码 */
    public static final int CUT_SCREEN_RESULT_CODE = 8452;
    /** 不弹出提示框截屏时申请权限的请求码 */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 8453;
    /** 弹出提示框截屏时申请权限的请求码 */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE2 = 8454;

    /**
     * True in the silent flow, so SaveBitmapToAlbum saves at once; false in the dialog flow, so
     * the capture only waits in bmp for the save button.
     */
    public static boolean isAutoSave;

    /** 保存图片到相册 */
    public static void SaveBitmapToAlbum(Context context, View view) throws IOException {
        // A view that has not been laid out reports 0 here, and createBitmap then throws
        // IllegalArgumentException; every caller catches this and shows the error toast or leaves
        // bmp null.
        int w = view.getWidth();
        int h = view.getHeight();
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        view.layout(0, 0, w, h);
        view.draw(c);

        Matrix matrix = new Matrix();
        // Scales both sides to 80%; for example, a 1080x2340 capture becomes 864x1872 before
        // saving.
        matrix.postScale(0.8f, 0.8f);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        // The name changes once per second, so two saves in the same second get the same name;
        // below Q, saveBitmap deletes the older file first.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = formatter.format(date);
        if (isAutoSave) {
            saveBitmap(context, bmp, fileName + ".JPEG");
        }
    }

    /** 不弹出提示框截屏 */
    public static void cutScreen(Activity activity) {
        // Marks this as the silent flow so SaveBitmapToAlbum saves as soon as it captures.
        isAutoSave = true;

        // Runtime permission checks apply only from API 23, and only below Q: from Q on the
        // MediaStore save needs no permission (and WRITE_EXTERNAL_STORAGE is never granted).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 有时候可能出现没有权限的问题
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // A rationale being due means the user has already refused once, so only a toast
                // is shown. Otherwise the system dialog is requested, and the capture resumes in
                // onRequestPermissionsResult under WRITE_EXTERNAL_STORAGE_REQUEST_CODE.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_toast_permission_err"));
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            } else {
                try {
                    View rootView = activity.getWindow().getDecorView().getRootView();
                    SaveBitmapToAlbum(activity, rootView);
                    SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips"));
                } catch (Exception e) {
                    SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips_error"));
                }
            }
        } else {
            // Below M the permission is granted at install time, and from Q the save goes through
            // MediaStore, so the capture runs straight away.
            try {
                View rootView = activity.getWindow().getDecorView().getRootView();
                SaveBitmapToAlbum(activity, rootView);
                SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips"));
            } catch (Exception e) {
                SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips_error"));
            }
        }
    }

    /** 弹出提示框截屏 */
    public static void cutScreen(Activity activity, CutScreenListener cutScreenListener) {
        // The dialog flow does not save right away; the capture waits in bmp for the user's
        // choice.
        isAutoSave = false;
        mListener = cutScreenListener;
        // Unlike the silent flow, this check runs on every release from M on, Q and later
        // included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 有时候可能出现没有权限的问题
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_toast_1"));
                    // No dialog will appear on this path, so the listener is told at once that the
                    // flow has ended.
                    if(null != cutScreenListener)
                        cutScreenListener.onfinish();
                } else {
                    // The result comes back through onRequestPermissionsResult under
                    // WRITE_EXTERNAL_STORAGE_REQUEST_CODE2, which then opens the dialog.
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE2);
                }
            } else {
                showDialog(activity);
            }
        } else {
            showDialog(activity);
        }

    }

    /** 返回当前时间 */
    public static String getFormatTime() {
        // Returns the current time as yyyy-MM-dd HH:mm:ss, formatted in the device's default
        // locale and time zone.
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    /** 处理截屏权限申请的结果 */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        // Request codes other than the two defined here are ignored. An empty grantResults array,
        // as when the request is cancelled, counts as a refusal.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    View rootView = activity.getWindow().getDecorView().getRootView();
                    SaveBitmapToAlbum(activity, rootView);
                    SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips"));
                } catch (Exception e) {
                    SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips_error"));
                }
            } else {
                SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_toast_1"));
            }
        }
        // On grant, showDialog takes a new capture, because none was taken before the request.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialog(activity);
            } else {
                SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_toast_1"));
                if(null != mListener)
                    mListener.onfinish();
            }
        }
    }

    /** 生成图片并保存 */
    public static void saveBitmap(Context context, Bitmap bitmap, String imageName) throws IOException {
        // From Q, the bitmap is inserted straight into the MediaStore image collection with
        // imageName as its title; no file path or broadcast is involved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LogUtil.dwithLine("save in sdk 29....");
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, imageName, "");
        } else {
            String fileName;
            // The brand match is exact and case-sensitive; any other brand saves to the DCIM root.
            if (Build.BRAND.equals("Xiaomi")) { // 小米手机
                fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + imageName;
            } else {
                fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + imageName;
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                fileName = context.getExternalFilesDir(null).getPath() + "/" + imageName;
            }

            File file = new File(fileName);
            // Any file with the same name is deleted so the stream starts from an empty file.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90. Only when compression succeeds is the stream flushed and closed
            // and the file added to the gallery through insertImage.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), imageName, null);
            }

            // 保存好之后刷新相册
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
        }

    }

    /** android Q以上专用 */
    public static void saveBitmapInAndroidQ(Context context, Bitmap bitmap, String imageName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(external, values);
    }

    /** 弹出截屏对话框 */
    public static void showDialog(final Activity activity) {
        // The screen is captured before the dialog opens, so the save button writes this capture.
        try {
            // With isAutoSave false this only fills bmp. A failure leaves bmp null, and the save
            // button then shows the error toast.
            SaveBitmapToAlbum(activity, activity.getWindow().getDecorView().getRootView());
        } catch (Exception e) {
            bmp = null;
        }
        CommonDialog dialog = new CommonDialog(activity, ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_title"),
                ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_content"));
        // Cancel path: closes the dialog, reports the end of the flow and drops the capture
        // without saving.
        dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if(null != mListener)
                    mListener.onfinish();

                bmp = null;
            }
        });
        dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Saving sits inside this listener check, so with no listener set the button only
                // discards the capture.
                if(null != mListener){
                    try {
                        // bmp holds the capture taken as the dialog opened. If that failed, only
                        // the error toast is shown.
                        if (null != bmp) {
                            long currentTime = System.currentTimeMillis();
                            Date date = new Date(currentTime);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                            String fileName = formatter.format(date);

                            saveBitmap(activity, bmp, fileName + ".JPEG");
                            SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips"));
                        } else {
                            SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips_error"));
                        }

                    } catch (Exception e) {
                        SdkCore.get().showToast(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_tips_error"));
                    }
                    // Runs after either the success or the error toast, so the listener always
                    // hears that the flow ended.
                    mListener.onfinish();
                }
                bmp = null;
            }
        });
        // Fires on every dismissal, including both button paths, since each calls dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(null != mListener)
                    mListener.onDismiss();
            }
        });
        dialog.setLeftButtonText(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_btn1"));
        dialog.setRightButtonText(ResourceUtil.getString(activity, "ppa_util_screenshot_dialog_btn2"));
        dialog.show();
    }

    /** 截屏监听回调 */
    public interface CutScreenListener {
        /** 截屏流程结束 */
        public void onfinish();

        /** 截屏对话框关闭 */
        public void onDismiss();
    }
}
