/*
 * Shows a grid of vouchers for an order amount in a pop view that rises from the bottom edge, and
 * returns the chosen voucher's id to a listener. The vouchers come from
 * CouponManager.getOrderCouponInfos, which needs its list loaded first. Here the select flag marks
 * a voucher as usable for the amount, not as picked. Clicking a usable voucher dismisses the view
 * and reports its id, while any other voucher shows a toast.
 */
package com.milero.sdk.popup2;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.milero.sdk.floatwindow2.CouponAdapter;
import com.milero.sdk.bean.CouponInfo;
import com.milero.sdk.manager.CouponManager;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ViewUtil;

import java.util.List;

public class MoreCouponView extends BasePopView {

    public View contentView;
    public int extraOffset = 0;

    public MoreCouponView(final Context context, final float orderAmount, final CouponSelectListener listener) {
        super(context, "MoreCouponView");
        contentView = inflateView("ppa_floatwindow_tab_more_coupon");
        final List<CouponInfo> coupons = CouponManager.get().getOrderCouponInfos(orderAmount);
        for (CouponInfo coupon:coupons){
            // These flags are written on the shared CouponInfo objects, so they also change what
            // CouponManager's picker sees as selected.
            if (coupon.getCondition() <= orderAmount){
                coupon.setSelect(true);
            }else{
                coupon.setSelect(false);
            }
        }

        GridView grid = contentView.findViewById(ResourceUtil.getId(context, "grid"));

        grid.setAdapter(new CouponAdapter(context, ResourceUtil.getLayoutId(context, "ppa_floatwindow_tab_coupon_item"), coupons, true));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                CouponInfo coupon = coupons.get(pos);
                if (coupon.isSelect()) {
                    if (listener != null) {
                        // The view is dismissed only when a listener exists; without one, a click
                        // on a usable voucher does nothing.
                        dismiss();
                        listener.onCouponSelected(coupon.getId());
                    }
                }else{
                    Toast.makeText(context, ResourceUtil.getString(context, "ppa_toast_no_choose"), Toast.LENGTH_SHORT).show();
                }

            }
        });
        ImageView closeButton = contentView.findViewById(ResourceUtil.getId(context, "close"));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void animateShow() {
        // Starts just below the root's bottom edge, shifted by extraOffset, and rises until its
        // bottom sits 10 dp above the root's bottom. With a root 1920 px tall and a view 600 px
        // tall, it ends at 1920 - 600 - 10 dp.
        ViewHelper.setAlpha(popView, 0);
        ViewHelper.setTranslationY(popView, rootView.getHeight() + extraOffset);
        ViewPropertyAnimator.animate(popView).alpha(1)
                .translationY(rootView.getHeight() - popView.getHeight() - ViewUtil.dpToPx(10, popView))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {}

                    @Override
                    public void onAnimationRepeat(Animator arg0) {}

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Set once the slide-in completes; a cancelled animation leaves it unset.
                        shownFully = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {}
                }).setDuration(300).setStartDelay(0).start();
    }


    @Override
    public void animateHide(int delay) {
        // Cleared before animating so the end callback removes the view. If show runs meanwhile,
        // visible is true again and the view is kept.
        visible = false;
        // Moves toward a y of minus its height plus extraOffset while fading out over 300 ms,
        // starting after the given delay.
        ViewPropertyAnimator.animate(popView).setStartDelay(delay)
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



    public interface CouponSelectListener{
        public  void onCouponSelected(int id);
    }

}
