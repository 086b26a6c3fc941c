package com.milero.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.view.MarqueeView;

public class MarqueeViewManager {

    public static MarqueeViewManager instance;

    public WindowManager mWindowManager;
    public static MarqueeViewManager get() {
        synchronized (MarqueeViewManager.class) {
            if (instance == null) {
                instance = new MarqueeViewManager();
            }
        }
        return instance;
    }

    // 清除并设置弹窗所需的窗口标志
    private int computeFlags(int curFlags) {
        curFlags &= ~0x868218;
        curFlags |= (0x00020000 | 0x00040000 | 0x00000200
                | 0x00800000 | 0x00010000 | 0x00000020
                | 0x40000000);
        return curFlags;
    }

    public WindowManager.LayoutParams createPopupLayoutParams(IBinder token) {
        int TYPE_APPLICATION_PANEL = 1000;
        final WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.gravity = Gravity.TOP;
        p.flags = computeFlags(p.flags);
        p.type = TYPE_APPLICATION_PANEL;
        p.token = token;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        p.windowAnimations = -1;
        p.format = PixelFormat.TRANSLUCENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        return p;
    }

    public void show(Activity activity, String message) {

        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams windowLayoutParams = createPopupLayoutParams(activity.getWindow().getDecorView().getApplicationWindowToken());

        final RelativeLayout marqueueView = (RelativeLayout) LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ppa_marquee_view"), null);

        MarqueeView title = (MarqueeView) marqueueView.findViewById(ResourceUtil.getId(activity, "title"));
        title.setText(message);
        title.start();
        title.setCompleteListener(new MarqueeView.CompleteListener() {
            @Override
            public void onComplete() {
                mWindowManager.removeViewImmediate(marqueueView);
            }
        });
        mWindowManager.addView(marqueueView, windowLayoutParams);
    }
}
