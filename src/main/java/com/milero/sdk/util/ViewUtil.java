package com.milero.sdk.util;

import android.view.View;

public class ViewUtil {

    /** dp to px with the display metrics of v. */
    public static int dpToPx(int dp, View v) {
        return (int) (dp * v.getResources().getDisplayMetrics().density + 0.5f);
    }
}
