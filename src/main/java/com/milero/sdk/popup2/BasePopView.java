/*
 * Base for pop views that are added to the activity's decor view and slide in and out through
 * subclass animations. show removes any view with the same tag and adds the pop view fully
 * transparent. After delay ms it places the view above the top by its own height and calls
 * animateShow, unless dismiss came first. The entered, pendingShow and pendingDismiss flags
 * coordinate show and dismiss across that delay.
 */
package com.milero.sdk.popup2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewHelper;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.view.popview.PopView;

/**
 * Implement the base class of showing pop view window
 *
 */
public abstract class BasePopView {

    public Context context;
    public int offsetY = 0; // Evaluate offset Y value
    public PopView popView;
    public boolean shownFully;
    public ViewGroup rootView;
    public boolean pendingShow = false;
    public boolean pendingDismiss = false;

    public boolean entered = false;
    public boolean visible = false;

    public String tag = ""; // Pop the tag (to distinguish pop out window)
    public int delay = 0; // Delay time, unit: ms

    /**
     * Slide in
     */
    public abstract void animateShow();

    /**
     * Slide out
     *
     * @param delay start delay, unit: ms
     */
    public abstract void animateHide(int delay);

    /**
     * Subclasses call this from their constructors, after super has created popView. The content
     * is wrapped to its own size.
     */
    public View inflateView(String resourceName) {
        View contentView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, resourceName), null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popView.addView(contentView, params);
        return contentView;
    }

    public BasePopView(Context context, String tag) {
        this.context = context;
        popView = new PopView(context);
        // Requires an Activity context, since the cast fails otherwise. That activity's decor view
        // becomes the parent for the pop view.
        rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        popView.setTag(tag);
        this.tag = tag;
    }

    /**
     * Show the delay call method
     *
     * @param delay  delay time, unit: ms; If 0, call immediately
     */
    public BasePopView showDelayed(int delay) {
        pendingShow = true;
        this.delay = delay;
        show();
        return this;
    }

    /**
     * Runs animateShow only if pendingShow was set, as showDelayed does. removePopView at the
     * start clears entered and pendingDismiss, so only a dismiss made after this call can cancel
     * the slide-in.
     */
    public final void show() {
        removePopView();
        visible = true;
        ViewGroup.LayoutParams popViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.addView(popView, popViewParams);
        ViewHelper.setAlpha(popView, 0);
        rootView.postDelayed(new Runnable() {
            public void run() {
                // The offset starts from minus the view's height, e.g. height 300 with offsetY 0
                // gives -300, which puts the view just above the top edge.
                ViewHelper.setTranslationY(popView, -popView.getHeight() + getOffsetY(BasePopView.this));
                setEntered(BasePopView.this, true);
                if (!getPendingDismiss(BasePopView.this) && getPendingShow(BasePopView.this)) {
                    animateShow();
                }
            }
        }, delay);
    }

    /**
     * Remove every child of the root view that carries this pop view's tag
     */
    public void removePopView() {
        // Walks from the end so that removals do not shift indices still to be visited. getChildAt
        // yields null for the first index, which equals the child count, so the null check skips
        // it.
        for (int i = rootView.getChildCount(); i >= 0; i--) {
            if (rootView.getChildAt(i) != null && tag.equals(rootView.getChildAt(i).getTag())) {
                rootView.removeViewAt(i);
            }
        }
        entered = false;
        pendingDismiss = false;
    }

    public BasePopView showNow() {
        return showDelayed(0);
    }

    public void dismiss() {
        // Before the delayed step has run, the dismiss is only recorded, so that step skips
        // animateShow. Afterwards, the hide runs only while the view counts as visible.
        if (!entered) {
            pendingDismiss = true;
            return;
        }
        if (visible) {
            animateHide(0);
        }
    }

    public static boolean getPendingShow(BasePopView mBasePopView) {
        return mBasePopView.pendingShow;
    }

    public static boolean getPendingDismiss(BasePopView mBasePopView) {
        return mBasePopView.pendingDismiss;
    }

    public static int getOffsetY(BasePopView mBasePopView) {
        return mBasePopView.offsetY;
    }

    public static boolean setEntered(BasePopView mBasePopView, boolean entered) {
        mBasePopView.entered = entered;
        return entered;
    }
}
