/*
 * Implements a draggable floating button that is added directly to the WindowManager as a 65dp by
 * 65dp panel over the host Activity. show() inflates the button, registers the window and
 * schedules a snap to the nearest side edge. Dragging moves the window, and on release the view
 * animates flush to that edge, then after a 3-second delay slides half off-screen. A quick tap
 * opens the float menu on the current side. Display-cutout insets and rectangles gathered after
 * show() feed PopupPositioner, which picks the vertical position that avoids them.
 */
package com.milero.sdk.floatview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milero.sdk.config.YPStyle;
import com.milero.sdk.floatwindow2.FloatWindowManager;
import com.milero.sdk.popup.PopupPositioner;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.ViewUtil;

import java.util.List;

public class MyFloatView extends FrameLayout {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private AnimatorSet animatorSet;

    private View contentView;

    /**
     * When true, onInterceptTouchEvent keeps every touch from the child views and routes it to
     * this view's onTouchEvent.
     */
    private boolean allowTouch = true;
    /**
     * Centre-adjusted screen coordinates recorded at ACTION_DOWN; a move is drawn only once the
     * view has shifted more than 10px from them.
     */
    private float downY;
    private float downX;

    /**
     * Time of the last ACTION_DOWN; isQuickTap compares the release against it to tell a tap from
     * a drag.
     */
    private long lastTouchTime = 0;

    private Context context;

    /**
     * Set by show() and cleared by dismiss(), so repeated show() calls do not inflate a second
     * button.
     */
    private boolean added = false;

    private OnFloatClickListener clickListener;

    /**
     * Filled asynchronously by getNotchParams; cutoutRects stays null and both insets stay 0 when
     * there is no cutout or the API level is below 28.
     */
    private List<Rect> cutoutRects = null;

    private int safeInsetLeft = 0;
    private int safeInsetRight = 0;

    /**
     * The side chosen by the last snapToEdgeWithDelay. It decides which indicator dot is shown and
     * which side the float menu opens on.
     */
    private boolean snapLeft = true;

    public MyFloatView(Context context, int x, int y, View view) {
        super(context);
        this.context = context;

        setupWindow(context, view, x, y);
    }

    public MyFloatView(Context context, int x, int y, int layoutId) {
        super(context);
        this.context = context;
        @SuppressLint("InflateParams") View view = LayoutInflater.from(this.getContext()).inflate(layoutId, null);

        setupWindow(context, view, x, y);
    }

    /**
     * context must be an Activity, because the host window's flags are copied into this panel.
     * FLAG_LAYOUT_NO_LIMITS lets x go negative for the half-hidden state, and FLAG_NOT_FOCUSABLE
     * leaves keyboard input with the Activity. The window type depends on a SystemUtils device
     * check.
     */
    private void setupWindow(Context context, View view, int x, int y) {
        windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = SystemUtils.isHuawei() ? WindowManager.LayoutParams.TYPE_APPLICATION : WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.RGBA_8888;
        int flags = ((Activity) context).getWindow().getAttributes().flags;

        flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.flags = flags;
        layoutParams.width = ViewUtil.dpToPx(65, this);
        layoutParams.height = ViewUtil.dpToPx(65, this);

        // 设置初始位置
        layoutParams.x = x;
        layoutParams.y = y;
        if (view != null) {
            addView(view);
        }
    }

    /**
     * Computes the usable width for edge placement. In landscape with a visible navigation bar,
     * the bar's height is subtracted from the application width, for example 2340 - 130 = 2210.
     */
    private int getNeededWidth() {
        int result = 0;
        Activity activity = (Activity)context;
        if(DeviceUtil.isLanscape(activity) && SystemUtils.isNavBarVisible(activity)){
            result = SystemUtils.getNavigationBarHeight(context);
        }
        int screenWidth = SystemUtils.getApplicationWidth(activity);

        return screenWidth - result;
    }

    private void getNotchParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Posting to the decor view lets the query run once the view has been laid out, when
            // its root window insets are available; the fields update only later, so a snap
            // computed immediately still uses the old values.
            final View decorView = ((Activity)context).getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (displayCutout == null)
                        return;
                    safeInsetLeft = displayCutout.getSafeInsetLeft();
                    safeInsetRight = displayCutout.getSafeInsetRight();
                    cutoutRects = displayCutout.getBoundingRects();
                }
            });
        }
    }

    private void animateAlpha(float start, float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha",start, end);
        animator.setDuration(600);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Snaps the button fully onto the nearer edge: x = 0 on the left, or usable width minus view
     * width on the right, such as 1080 - 170 = 910. The y position comes from PopupPositioner,
     * which steers clear of the cutout regions.
     */
    private void snapToEdgeWithDelay(int delay) {
        boolean isLeftSide = PopupPositioner.isLeftSide(context, layoutParams.x);
        int y = PopupPositioner.computeYOffset(context, layoutParams,
                getAvoidRegions());
        snapLeft = isLeftSide;
        int endX = isLeftSide ? 0 : (getNeededWidth() - getWidth());
        animateTo(layoutParams.x, layoutParams.y, endX, y, delay);
    }

    private static void snapToEdge(MyFloatView floatView) {
        floatView.animateToEdge();
    }

    /**
     * Coordinates are always stored, but they reach the WindowManager only while the view is
     * attached, so calls before show() or after dismiss() just set the next starting point.
     */
    private void updatePosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        if (isAttachedToWindow()) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    private static void moveView(MyFloatView floatView, int x, int y) {
        floatView.updatePosition(x, y);
    }

    private static WindowManager.LayoutParams getWindowParams(MyFloatView floatView) {
        return floatView.layoutParams;
    }

    /**
     * Moves x and y together, linearly, over 300ms after the given delay. When x reaches endX with
     * the view still fully on screen, the next step slides it half off the edge. For example, with
     * usable width 1080 and view width 170, a snap ends at 910, which is below the threshold 995,
     * so animateToEdge follows. That animation ends at 995, which counts as off-screen, so the
     * chain stops there.
     */
    private void animateTo(int startX, int startY, final int endX, final int endY, long delay) {
        animatorSet = new AnimatorSet();

        ValueAnimator xAnimator = ValueAnimator.ofInt(startX, endX);
        ValueAnimator yAnimator = ValueAnimator.ofInt(startY, endY);

        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getWindowParams(MyFloatView.this).x = (Integer) animation.getAnimatedValue();
                moveView(MyFloatView.this, getWindowParams(MyFloatView.this).x, getWindowParams(MyFloatView.this).y);

                if (getWindowParams(MyFloatView.this).x == endX) {
                    if (!isOffScreen()) {
                        snapToEdge(MyFloatView.this);
                    }
                }
            }
        });

        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getWindowParams(MyFloatView.this).y = (Integer) animation.getAnimatedValue();
                moveView(MyFloatView.this, getWindowParams(MyFloatView.this).x, getWindowParams(MyFloatView.this).y);
            }
        });

        animatorSet.playTogether(xAnimator, yAnimator);
        animatorSet.setDuration(300);
        animatorSet.setStartDelay(delay);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
    }

    public void setIndicatorVisible(boolean visible) {
        // Records the state so animateToEdge can restore the indicator. When visible, only the dot
        // on the snapped side (round1 on the left, round2 on the right) is shown; when hidden,
        // both dots are hidden.
        currentState = visible ? stateExpanded : stateCollapsed;

        if (contentView != null) {
            ImageView round1View = contentView.findViewById(ResourceUtil.getId(context, "round1"));
            ImageView round2View = contentView.findViewById(ResourceUtil.getId(context, "round2"));
            if (visible) {
                if (snapLeft) {
                    round1View.setVisibility(View.VISIBLE);
                } else {
                    round1View.setVisibility(View.INVISIBLE);
                    round2View.setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                round1View.setVisibility(View.INVISIBLE);
            }
            round2View.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Notch parameters are refreshed on every call, even when the button is already showing and
     * the method returns early.
     */
    public boolean show() {
        getNotchParams();

        if (added) {
            return true;
        }
        added = true;
        // A ball shown again after dismiss() drops its previous copy, whose dots would show through.
        removeView(contentView);
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ppa_float"), null);
        addView(view);
        contentView = view;
        ImageView iconImageView = contentView.findViewById(ResourceUtil.getId(context, "iconview"));
        iconImageView.setImageResource(ResourceUtil.getDrawableId(context, YPStyle.FloatImage));
        setIndicatorVisible(false);

        setIsAllowTouch(true);
        // Deferred with post so that it runs after the view has been attached and measured,
        // because a width of 0 would give wrong edge positions.
        post(new Runnable() {
            @Override
            public void run() {
                snapToEdge(MyFloatView.this);
            }
        });

        if (windowManager != null) {
            // From KitKat on, isAttachedToWindow decides whether to add, and the method returns
            // false when the view is already attached. Older releases check getParent instead and
            // report any addView exception as false.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                if(!isAttachedToWindow()){
                    windowManager.addView(this, layoutParams);
                    return true;
                }else{
                    return false;
                }
            }else {
                try {
                    if (this.getParent() == null){
                        windowManager.addView(this, layoutParams);
                    }
                    return true;
                }catch (Exception e){
                    return false;
                }
            }
        }
        return false;
    }

    public void hide() {
        LogUtil.e("hide FloatView");
        dismiss();
    }

    /**
     * Slides the button so half of it sits past the edge: x = -width/2 on the left, or usable
     * width minus width/2 on the right. The slide starts after a 3000ms delay, which
     * cancelAnimation stops if a new touch arrives first.
     */
    private void animateToEdge() {
        boolean isLeftSide = PopupPositioner.isLeftSide(context, layoutParams.x);
        int y = PopupPositioner.computeYOffset(context, layoutParams, getAvoidRegions());
        int endX = isLeftSide ? -getWidth() / 2 : (getNeededWidth() - getWidth() / 2);
        animateTo(layoutParams.x, layoutParams.y, endX, y, 3000);
        if (currentState == stateExpanded) {
            setIndicatorVisible(true);
        }
    }

    /**
     * A release within 120ms of the press counts as a tap, for example a press at 1000ms and a
     * release at 1100ms. The timestamp is updated either way.
     */
    private boolean isQuickTap() {
        long currentTime = System.currentTimeMillis();
        boolean isQuickTap = currentTime - lastTouchTime < 120;
        lastTouchTime = currentTime;
        return isQuickTap;
    }

    /**
     * True when x is negative or at least usable width minus half the view width, which are the
     * half-hidden positions produced by animateToEdge.
     */
    public boolean isOffScreen() {
        return layoutParams.x < 0 || layoutParams.x >= getNeededWidth() - getWidth() / 2;
    }

    public boolean dismiss() {
        // Cleared before removal, so the next show() inflates fresh content even if removal fails
        // or the view was never attached.
        added = false;
        if (windowManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                if(isAttachedToWindow()){
                    windowManager.removeViewImmediate(this);
                    return true;
                }else{
                    return false;
                }
            }else {
                try {
                    if (this.getParent() != null){
                        windowManager.removeViewImmediate(this);
                    }
                    return true;
                }catch (Exception e){
                    return false;
                }
            }
        }
        return false;
    }

    public void showWithAnimation() {
        if (!isAttachedToWindow()) {
            LogUtil.e("XH Float View is not to attch to window!!!");
            return;
        }
        animateAlpha(0, 1);
        // Fades in over 600ms and snaps to the edge after 3000ms; does nothing unless the view is
        // already attached.
        snapToEdgeWithDelay(3000);
    }

    private int currentState = 0;
    private int stateCollapsed = 0;
    private int stateExpanded = 1;
    /**
     * Nulling the set after cancel means a press during the delay stops both the pending snap and
     * the follow-up slide.
     */
    private void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.pause();
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    public PopupPositioner.AvoidRegions getAvoidRegions() {
        // Built fresh each call, so it uses the current width and whatever cutout data has arrived
        // so far.
        return new PopupPositioner.AvoidRegions(cutoutRects,
                getWidth(),
                safeInsetLeft,
                safeInsetRight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return allowTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                lastTouchTime = System.currentTimeMillis();
                // Raw screen coordinates minus half the view size put the view's centre under the
                // finger, in the same frame as layoutParams.
                downX = (int)event.getRawX() - getMeasuredWidth() / 2;
                downY = (int)event.getRawY() - getMeasuredHeight() / 2;
                break;
            case MotionEvent.ACTION_MOVE:
                // layoutParams follows the finger on every move, but the window is redrawn only
                // past the 10px threshold, so small jitter during a tap does not move it.
                layoutParams.x  = (int)event.getRawX() - getMeasuredWidth() / 2;
                layoutParams.y = (int)event.getRawY() - getMeasuredHeight() / 2;
                if (Math.abs(layoutParams.y - downY) > 10 ||
                        Math.abs(layoutParams.x - downX) > 10) {
                    updatePosition(layoutParams.x, layoutParams.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean isQuickTap = isQuickTap();

                // The snap runs before the tap handling because it updates snapLeft, which decides
                // the side the float menu opens on.
                snapToEdgeWithDelay(0);

                if (isQuickTap) {
                    // The menu opens only when the button is fully on screen and no float menu is
                    // already showing; the click listener is called for every quick tap.
                    if (!isOffScreen() && !FloatWindowManager.isShowing)
                        FloatWindowManager.showFloatWindow(context, snapLeft);
                    if (clickListener != null)
                        clickListener.onFloatClick();
                }
                break;
            default:
                // Other actions return false, so the view does not claim them.
                return false;
        }
        return true;
    }

    public interface OnFloatClickListener {
        public void onFloatClick();
    }

    public void setFloatViewClickListener(OnFloatClickListener listener) {
        this.clickListener = listener;
    }

    public void setIsAllowTouch(boolean isAllowTouch) {
        allowTouch = isAllowTouch;
    }
}
