/*
 * Shows a scrolling text message at the top of an activity as a panel window. show inflates the
 * ppa_marquee_view layout, sets and starts its MarqueeView, and adds the layout to the activity's
 * WindowManager using parameters from createPopupLayoutParams. When the marquee reports
 * completion, that layout is removed immediately. mWindowManager is reassigned on each show, and
 * the completion callback reads this field, so a removal uses the manager from the latest call.
 */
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
        // The result is (curFlags with the first set cleared) plus the second set. Flags only in
        // the first set, such as FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE, always end up off.
        // FLAG_NOT_TOUCH_MODAL is always on, so touches outside the panel pass to the windows
        // behind it.
        curFlags &= ~(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        curFlags |= (WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        return curFlags;
    }

    public WindowManager.LayoutParams createPopupLayoutParams(IBinder token) {
        final WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.gravity = Gravity.TOP;
        // A new LayoutParams starts with no flags, so this leaves exactly the flags that
        // computeFlags sets.
        p.flags = computeFlags(p.flags);
        // A panel window must carry the token of the window it attaches to; the caller supplies
        // it.
        p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        p.token = token;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        p.windowAnimations = -1;
        // TRANSLUCENT lets transparent parts of the layout show the activity beneath.
        p.format = PixelFormat.TRANSLUCENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Spans the full width and takes only the height its content needs, placed at the top by
        // the gravity above.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        return p;
    }

    public void show(Activity activity, String message) {

        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // getApplicationWindowToken is null until the decor view is attached, so show must run
        // after the activity's window is up.
        final WindowManager.LayoutParams windowLayoutParams = createPopupLayoutParams(activity.getWindow().getDecorView().getApplicationWindowToken());

        // Inflated with no parent, so the window parameters above, not the XML root, decide the
        // size.
        final RelativeLayout marqueueView = (RelativeLayout) LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ppa_marquee_view"), null);

        MarqueeView title = marqueueView.findViewById(ResourceUtil.getId(activity, "title"));
        title.setText(message);
        title.start();
        title.setCompleteListener(new MarqueeView.CompleteListener() {
            @Override
            public void onComplete() {
                // removeViewImmediate detaches the view at once, rather than on a later frame.
                mWindowManager.removeViewImmediate(marqueueView);
            }
        });
        mWindowManager.addView(marqueueView, windowLayoutParams);
    }
}
