/*
 * Offers an app update whose URL comes from SdkCore's app config under the key update_url, and
 * show() refuses to open when that URL is empty. OK starts download(), which streams the file to
 * update.apk in the app's external files directory on a new thread, then broadcasts an intent
 * limited to this app that carries the file path. The receiver from registerDownloadReceiver must
 * be registered before that broadcast is sent, or the finished download reaches nothing. The
 * receiver closes the dialog, resets the button and progress bar, and passes the path to
 * InstallGameManager. A failed download enables OK again so the player can retry.
 */
package com.milero.sdk.view.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.dialog.BaseDialog;
import com.milero.sdk.manager.InstallGameManager;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Offers the new package named by the config key "update_url". Update downloads it on a thread;
 * when the file is complete a broadcast reaches the receiver that registerDownloadReceiver set up,
 * which hands the file to InstallGameManager.
 */
public class UpdateDialog extends BaseDialog {
    /**
     * Only a suffix; getAction puts the package name in front, so each app listens for its own
     * action.
     */
    public static final String ACTION_DOWNLOADED = ".UPDATE_DOWNLOADED";
    public static final String EXTRA_PATH = "path";

    public Activity mActivity;
    public ProgressBar progressBar;
    public Button okButton;
    public BroadcastReceiver downloadReceiver;

    public UpdateDialog(Activity activity) {
        super(activity, ResourceUtil.getStyleId(activity, "ppa_common_dialog"));
        this.mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ppa_update_dialog"), null);
        setContentView(view);

        progressBar = view.findViewById(ResourceUtil.getId(activity, "progressbar"));
        okButton = view.findViewById(ResourceUtil.getId(activity, "btn_ok"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(getUpdateUrl());
            }
        });
        Button cancelButton = view.findViewById(ResourceUtil.getId(activity, "btn_cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public String getAction() {
        return mActivity.getPackageName() + ACTION_DOWNLOADED;
    }

    /**
     * Returns "" when there is no config or no update_url entry, which is why show() tests the
     * result with isEmpty.
     */
    public static String getUpdateUrl() {
        Map<String, Object> config = SdkCore.get().getAppInfoConfig();
        if (config == null || config.get("update_url") == null) {
            return "";
        }
        return config.get("update_url").toString();
    }

    /**
     * Not called by the constructor: the caller must call it before the download ends. Each call
     * creates and registers a new receiver.
     */
    public void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismiss();
                okButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                InstallGameManager.get().init(mActivity);
                InstallGameManager.get().installApk(intent.getStringExtra(EXTRA_PATH));
            }
        };
        IntentFilter filter = new IntentFilter(getAction());
        // From Android 13 the export flag can be given, and RECEIVER_NOT_EXPORTED admits
        // broadcasts from this app only; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Shows the offer only when the config names a package; otherwise a toast says there is none.
     */
    @Override
    public void show() {
        if (TextUtils.isEmpty(getUpdateUrl())) {
            ToastUtil.show(mActivity, getStr("ppa_update_no_url"));
            return;
        }
        super.show();
    }

    public void download(final String url) {
        // Disabled so a second tap cannot start a second download while one is running; the
        // receiver or the error path enables it again.
        okButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The name is fixed, so each download overwrites the previous file.
        final File file = new File(mActivity.getExternalFilesDir(null), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // getContentLength returns -1 when the server sends no length; then total is
                    // not above 0 and the bar keeps its value.
                    int total = conn.getContentLength();
                    long done = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // Percent is done * 100 / total, e.g. 4096 of 8192 bytes gives
                                // 409600 / 8192 = 50. done is a long, so done * 100 does not
                                // overflow for large files.
                                progressBar.setProgress((int) (done * 100 / total));
                            }
                        }
                    } finally {
                        // Runs after the try-with-resources has closed both streams, including
                        // when a read or write throws.
                        conn.disconnect();
                    }
                    Intent intent = new Intent(getAction());
                    // Names this app's package so the broadcast is delivered only inside it.
                    intent.setPackage(mActivity.getPackageName());
                    intent.putExtra(EXTRA_PATH, file.getAbsolutePath());
                    mActivity.sendBroadcast(intent);
                } catch (IOException e) {
                    LogUtil.e("update download fail: " + e.getMessage());
                    // Toast and button changes are posted to the UI thread, because this code runs
                    // on the download thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(mActivity, getStr("ppa_update_fail"));
                            okButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }
}
