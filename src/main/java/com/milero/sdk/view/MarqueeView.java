/*
 * Animates the view's horizontal scroll offset with a linear ValueAnimator, so single-line text
 * enters from the right and leaves on the left at a constant on-screen speed. When the animation
 * ends, it calls the listener if one is set. start posts the work so that it runs after layout,
 * when the width is known. The listener is read only when the animation ends, so it can be set at
 * any time before then.
 */
package com.milero.sdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Scrolls its text once from the right edge until it has left on the left, then tells the
 * CompleteListener.
 */
public class MarqueeView extends TextView {
    // Scroll speed in dp per second.
    public static final int SPEED_DP = 80;

    public interface CompleteListener {
        void onComplete();
    }

    public CompleteListener completeListener;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        // Keeps the text as one line wider than the view instead of wrapping or cutting it, so
        // scrollTo can move across all of it.
        setHorizontallyScrolling(true);
    }

    public void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    /**
     * Runs once the view is laid out, so its width is known.
     */
    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                scroll();
            }
        });
    }

    private void scroll() {
        int width = getWidth();
        int textWidth = (int) getPaint().measureText(getText().toString());
        float speed = SPEED_DP * getResources().getDisplayMetrics().density;
        // Scrolling x from -width (text just beyond the right edge) to textWidth (text just past
        // the left edge) covers width + textWidth pixels.
        ValueAnimator animator = ValueAnimator.ofInt(-width, textWidth);
        // The duration is distance over speed. A 400 px view, 800 px of text and density 2 (160
        // px/s) give 1200 * 1000 / 160 = 7500 ms.
        animator.setDuration((long) ((width + textWidth) * 1000 / speed));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
        animator.start();
    }
}
