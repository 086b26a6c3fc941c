package com.milero.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class SystemUtils {

    public static int dpToPx(int dp, View v) {
        return ViewUtil.dpToPx(dp, v);
    }

    /** Full screen size in pixels in the current orientation, system bars included. */
    private static Point getRealSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** Size in pixels of the area the activity can use (the screen without the navigation bar). */
    private static Point getAppSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return getRealSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getRealSize(context).y;
    }

    public static int getApplicationWidth(Activity activity) {
        return getAppSize(activity).x;
    }

    public static int getApplicationHeight(Activity activity) {
        return getAppSize(activity).y;
    }

    /** Height of the system navigation bar, 0 when the system defines none. */
    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** True when the navigation bar takes part of the screen from the app. */
    public static boolean isNavBarVisible(Activity activity) {
        return !getRealSize(activity).equals(getAppSize(activity));
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
