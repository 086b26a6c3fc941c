/*
 * Shows a QR code bitmap in a pop view that rises from below to the middle of the screen and fades
 * out upward when its close button is pressed. BasePopView handles adding the view, the delayed
 * start and the removal.
 */
package com.milero.sdk.popup2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ViewUtil;

public class QrCodeView extends BasePopView{

    public View contentView;
    public ImageView closeButton;
    public int extraOffset = 0;

    public QrCodeView(Context context, Bitmap qrCode) {
        super(context, "QrCodePopView");
        contentView = inflateView("ppa_qrcode_view");
        closeButton = contentView.findViewById(ResourceUtil.getId(context, "close"));
        ImageView qrImage = contentView.findViewById(ResourceUtil.getId(context, "image"));
        qrImage.setImageBitmap(qrCode);
        // Returning false leaves the long press unconsumed, so the event is not marked as handled
        // here.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void animateShow() {
        // Centres the view horizontally: a root 1080 px wide and a view 600 px wide give an x
        // offset of 240.
        ViewHelper.setTranslationX(this.popView, (this.rootView.getWidth() - this.popView.getWidth()) / 2);
        ViewHelper.setAlpha(this.popView, 0);
        // Starts below the bottom edge, shifted by extraOffset, and rises to the vertical centre
        // lifted by 10 dp. With a root 1920 px tall and a view 600 px tall, the target is 960 -
        // 300 - 10 dp.
        ViewHelper.setTranslationY(this.popView, rootView.getHeight() + extraOffset);
        ViewPropertyAnimator.animate(this.popView).alpha(1)
                .translationY(rootView.getHeight() / 2 - popView.getHeight() / 2 - ViewUtil.dpToPx(10, popView))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {}

                    @Override
                    public void onAnimationRepeat(Animator arg0) {}

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        shownFully = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {}
                }).setDuration(300).setStartDelay(0).start();
    }

    @Override
    public void animateHide(int delay) {
        // Cleared first so the end callback removes the view, unless a new show sets it again
        // before the hide finishes.
        visible = false;
        // Fades out over 300 ms after the given delay while moving to minus its height plus
        // extraOffset, which lies above the top edge.
        ViewPropertyAnimator.animate(this.popView).setStartDelay(delay)
                .alpha(0).translationY(-popView.getHeight() + extraOffset)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible)
                    removePopView();
            }
        }).start();
    }


}
