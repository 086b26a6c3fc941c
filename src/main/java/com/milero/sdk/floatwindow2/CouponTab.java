/*
 * Builds the coupon tab of the float window. It inflates its layout into the shared container with
 * an equal margin on every side, then asks CouponManager for coupon data. When the callback
 * reports error code 0, it fills a grid with the manager's coupon list; any other code reveals the
 * empty-state view instead.
 */
package com.milero.sdk.floatwindow2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.milero.sdk.bean.CouponInfo;
import com.milero.sdk.manager.CouponManager;
import com.milero.sdk.util.ResourceUtil;

import java.util.List;

public class CouponTab extends FloatContent{
	
	public String layoutName="ppa_floatwindow_tab_coupon";
	
	public List<CouponInfo> coupons;
	public CouponAdapter couponAdapter;
	public GridView gridView;
	

	public CouponTab(final Context context, final RelativeLayout container){
		super(context, container);
		view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, layoutName), null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(margin, margin, margin, margin);
		container.addView(view, params);
		// The context is cast to Activity here, so this tab can only be built from an Activity
		// context. The gridView, coupons and couponAdapter fields stay null until this callback
		// runs.
		CouponManager.get().getCouponData((Activity)context,new CouponManager.FetchCouponDataListener() {
			
			@Override
			public void onFinish(int errorCode) {
				if(errorCode == 0){
					coupons = CouponManager.get().getCouponInfos();
						gridView = view.findViewById(ResourceUtil.getId(context, "grid"));
						couponAdapter = new CouponAdapter(context,  ResourceUtil.getLayoutId(context, "ppa_floatwindow_tab_coupon_item"), coupons, false);
						gridView.setAdapter(couponAdapter);
				
				}else{
					RelativeLayout empty = view.findViewById(ResourceUtil.getId(context, "empty"));
					empty.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
