/*
 * Bridges HttpRequest's callbacks to an HttpListener and, when asked, shows a loading dialog for
 * the length of a request. The dialog is created on the main looper from the constructor.
 * HttpRequest posts onFinish to that same looper later, so the show runs before the dismiss. The
 * what argument is ignored; success is always reported as 0 and failure as -1.
 */
package com.milero.sdk.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.milero.sdk.dialog.LoadingDialog;
import com.milero.sdk.util.ResourceUtil;

public class HttpResponseListener {
    public Activity mActivity;
    public boolean canCancel;
    public LoadingDialog mWaitDialog;
    public HttpListener callback;

    public HttpResponseListener(Activity activity, HttpListener callback, boolean canCancel, boolean showWaitDialog) {
        this.mActivity = activity;
        this.canCancel = canCancel;
        if (this.mActivity != null && showWaitDialog) {
            // Creating and showing the dialog needs the UI thread, so it is posted there even when
            // the constructor runs on another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mWaitDialog = new LoadingDialog(mActivity, ResourceUtil.getStyleId(mActivity, "ppa_waite_dialog"));
                    mWaitDialog.setCancelable(HttpResponseListener.this.canCancel);
                    mWaitDialog.show();
                }
            });
        }

        this.callback = callback;
    }

    public void onStart(int what) {
    }

    /**
     * A null callback turns the result into a no-op.
     */
    public void onSucceed(int what, String tag, String response) {
        if (callback != null) {
            callback.onSucceed(0, tag, response);
        }
    }

    public void onFailed(int what, String message) {
        if (callback != null) {
            callback.onFailed(-1, message);
        }
    }

    public void onFinish(int what) {
        // Only a dialog that is still showing is dismissed, so a dialog the user already cancelled
        // is left as it is.
        if (mWaitDialog != null && mWaitDialog.isShowing() && mActivity != null ) {
            mWaitDialog.dismiss();
        }
    }
}
