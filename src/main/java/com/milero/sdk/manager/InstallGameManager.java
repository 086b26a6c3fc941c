/*
 * Installs an APK from a file path. installApk checks, on Android 8.0 and later, whether this app
 * may request package installs; if not, it shows a non-cancelable dialog whose confirm button
 * opens the unknown-sources settings screen for this package. The host activity must forward
 * onActivityResult, so that on return from settings installApk runs again with the path kept in
 * mApkPath. install builds an ACTION_VIEW intent with the package-archive MIME type, using a
 * FileUriUtil URI on Android 7.0+ and a file URI before that. init must be called first, since
 * every path uses mActivity.
 */
package com.milero.sdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.milero.sdk.fileuri.FileUriUtil;
import com.milero.sdk.util.LogUtil;

import java.io.File;

/**
 * 安装游戏
 */

public class InstallGameManager {

    /**
     * Lazily created by get() and shared by all callers.
     */
    public static InstallGameManager instance;

    /**
     * Matched in onRequestPermissionsResult, where a grant leads straight to install with the
     * saved path.
     */
    public static final int CODE_REQUEST_INSTALL_PERMISSION = 12545;
    /**
     * Passed to startActivityForResult for the settings screen and matched in onActivityResult to
     * resume the install.
     */
    public static final int INSTALL_PERMISS_CODE = 12546;
    public Activity mActivity;
    /**
     * Path from the latest installApk call, kept because the callbacks arrive after leaving for
     * settings and have no path of their own.
     */
    public String mApkPath = "";

    /**
     * The null check and the creation both sit inside the class lock, so two threads cannot each
     * build an instance.
     */
    public static InstallGameManager get() {
        synchronized (InstallGameManager.class) {
            if (instance == null) {
                instance = new InstallGameManager();
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        this.mActivity = activity;
    }

    private void install(String apkPath) {
        LogUtil.dwithLine("apkPath = " + apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(apkPath);
            uri = FileUriUtil.getUri(mActivity, apkFile);
        } else {
            uri = Uri.fromFile(new File(apkPath));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
    }

    public void installApk(final String apkPath) {
        mApkPath = apkPath;
        // The version check comes first, so canRequestPackageInstalls, which exists only from API
        // 26, is never called on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mActivity.getPackageManager().canRequestPackageInstalls()) {
            showAlert(mActivity, "安装权限", "需要打开允许来自此来源，请去设置中开启此权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The package: URI makes the settings screen open on this app's own entry.
                    Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    mActivity.startActivityForResult(intent, INSTALL_PERMISS_CODE);
                }
            });
        } else {
            install(apkPath);
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.dwithLine("INSTALL_PERMISS_CODE");
        // The unknown-sources setting may answer RESULT_CANCELED though the player allowed installs,
        // so the permission itself tells whether to go on.
        if (resultCode == Activity.RESULT_OK
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mActivity.getPackageManager().canRequestPackageInstalls())) {
            // Only INSTALL_PERMISS_CODE is handled. installApk checks the permission again, so if
            // it is still denied the dialog simply appears once more.
            switch (requestCode) {
                case INSTALL_PERMISS_CODE:
                    installApk(mApkPath);
                    break;
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CODE_REQUEST_INSTALL_PERMISSION:
                // grantResults is empty when the request was interrupted, so the length check
                // keeps that case from installing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    install(mApkPath);
                }
                break;
        }
    }

    /**
     * With setCancelable(false), back and outside taps do nothing, so the user must press one of
     * the two buttons; the negative one only dismisses.
     */
    public void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", clickListener);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
