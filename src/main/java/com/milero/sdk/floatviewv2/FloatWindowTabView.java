/*
 * Builds one tab of the float window. It inflates a tab layout chosen by screen orientation and
 * keeps the select marker, icon, title and tip badge as public fields. Its setters change those
 * views, and the draw, layout and measure overrides only defer to RelativeLayout.
 */
package com.milero.sdk.floatviewv2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.floatwindow2.ScreenHelper;
import com.milero.sdk.util.ResourceUtil;

public class FloatWindowTabView extends RelativeLayout {
	
	public ImageView selectView;
	public ImageView iconView;
	public TextView titleView;
	public ImageView tipView;
	
	public FloatWindowTabView(Context context) {
		super(context);
		String layoutName = "ppa_floatwindow_tab_item";
		// Portrait picks the vertical tab layout; landscape keeps the default name.
		if (ScreenHelper.isPortrait(context)) {
			layoutName = "ppa_floatwindow_tab_item_vertical";
		}
		// The layout is inflated with no parent, so its root's own layout params are dropped. The
		// wrap-content params below take their place when it is added.
		View rootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, layoutName), null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(rootView, layoutParams);
		this.selectView = rootView.findViewById(ResourceUtil.getId(context, "select"));
		this.titleView = rootView.findViewById(ResourceUtil.getId(context, "text"));
		this.iconView = rootView.findViewById(ResourceUtil.getId(context, "icon"));
		this.tipView  = rootView.findViewById(ResourceUtil.getId(context, "tip"));
	}
	
	/**
	 * iconName is a drawable resource name, resolved through ResourceUtil against the given
	 * context.
	 */
	public void setIcon(Context context, String iconName) {
		this.iconView.setImageResource(ResourceUtil.getDrawableId(context, iconName));
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the marker's space, so the tab's size stays the same when
	 * selection moves between tabs.
	 */
	public void setSelect(boolean isSelect) {
		this.selectView.setVisibility(isSelect ? VISIBLE : INVISIBLE);
	}
	
	public void setText(String title) {
		titleView.setText(title);
	}
	/**
	 * The tip badge also uses INVISIBLE, so toggling it never shifts the icon or title.
	 */
	public void setTipVisible(boolean isShow) {
		this.tipView.setVisibility(isShow ? VISIBLE : INVISIBLE);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
