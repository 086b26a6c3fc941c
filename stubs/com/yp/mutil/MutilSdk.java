/*
 * Stand-in for the ad-attribution hub that forwards events to the attribution backends. Those
 * backends are outside this project: each report it is given is logged, nothing more.
 */
package com.yp.mutil;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.yp.mutilbase.PayReportInfo;
import com.yp.mutilbase.RoleReportInfo;

public class MutilSdk {

    private static final String TAG = "MutilSdk";
    private static final MutilSdk instance = new MutilSdk();

    public static MutilSdk get() {
        return instance;
    }

    public void initApp(Context context, boolean useJrtt) {
        Log.i(TAG, "initApp useJrtt=" + useJrtt);
    }

    public void onCreateActivity(Activity activity) {
        Log.i(TAG, "onCreateActivity " + activity);
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity);
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity);
    }

    public void levelup(int level) {
        Log.i(TAG, "levelup " + level);
    }

    public void enterServer(RoleReportInfo info) {
        Log.i(TAG, "enterServer " + info);
    }

    public void payReport(PayReportInfo info) {
        Log.i(TAG, "payReport " + info);
    }

    public void setUserUniqueID(String uid) {
        Log.i(TAG, "setUserUniqueID " + uid);
    }

    public void loginReport(String uid) {
        Log.i(TAG, "loginReport " + uid);
    }

    public void registerReport(String method) {
        Log.i(TAG, "registerReport " + method);
    }
}
