/*
 * Wraps a PopupWindow with chainable setters that store content view, size, animation,
 * outside-touch and focus settings in fields. createPopupWindow builds the real PopupWindow lazily
 * on the first showAtLocation and reuses it afterwards, so settings changed after that call are
 * not applied. setText and setOnClickListener act on the content view directly and do nothing
 * while it is null, so setContentLayout or setContentView must come first.
 */
package com.milero.sdk.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;

public class BasePopupWindow implements PopupWindow.OnDismissListener {

	public PopupWindow popupWindow;
	public boolean outsideTouchable;
	public View contentView;
	public int animationStyle;
	public int width, height;
	public Context context;
	public boolean focusable;

	public BasePopupWindow(Context context) {
		outsideTouchable = false;
		focusable = false;
		height = ViewGroup.LayoutParams.WRAP_CONTENT;
		width = ViewGroup.LayoutParams.WRAP_CONTENT;
		animationStyle = 0;
		LogUtil.d("construtor basePopupWindow");
		this.context = context;
	}

	@Override
	public void onDismiss() {
	}

	public int getId(String name) {
		return ResourceUtil.getId(context, name);
	}

	public BasePopupWindow setAnimationStyle(int style) {
		animationStyle = style;
		return this;
	}

	public BasePopupWindow setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public BasePopupWindow setOnClickListener(int id,
													View.OnClickListener onclicklistener) {
		if (contentView != null)
			contentView.findViewById(id)
					.setOnClickListener(onclicklistener);
		return this;

	}

	public BasePopupWindow setText(int id, String str) {
		if (contentView != null) {
			((TextView) contentView.findViewById(id)).setText(str);
		}
		return this;

	}

	public BasePopupWindow setContentView(View view) {
		contentView = view;
		return this;
	}

	public BasePopupWindow setOutsideTouchable(boolean flag) {
		outsideTouchable = flag;

		return this;
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		createPopupWindow();
		if (popupWindow != null) {
			// A parent that is not attached to a window has no token; the popup is then built but
			// not shown.
			if (parent.getWindowToken() != null) {
				popupWindow.showAtLocation(parent, gravity, x, y);
			}
			LogUtil.d("popupWindow is not null");
		} else {
			LogUtil.d("popupWindow is null");
		}
	}

	public int getLayoutId(String name) {
		return ResourceUtil.getLayoutId(context, name);
	}

	public final BasePopupWindow createPopupWindow() {
		if (popupWindow != null) {
			LogUtil.d("already has a popupWindow");
			return this;
		}
		if (contentView != null) {
			// The constructor's focusable value of true is replaced at once by the focusable
			// field, which defaults to false.
			popupWindow = new PopupWindow(contentView, width, height, true);
			popupWindow.setOutsideTouchable(outsideTouchable);
			popupWindow.setFocusable(focusable);
			// Dismiss events come back to this object's empty onDismiss, which subclasses can
			// override.
			popupWindow.setOnDismissListener(this);
			// Zero keeps the PopupWindow's default animation.
			if (animationStyle != 0) {
				popupWindow.setAnimationStyle(animationStyle);
			}
			LogUtil.d(" basePopupWindow cusView is not null");
		} else {
			LogUtil.d(" basePopupWindow cusView is null");
		}
		return this;
	}

	public BasePopupWindow setContentLayout(int resId) {
		View view;
		// A zero id is skipped and the current content view is left unchanged.
		if (resId != 0) {
			view = LayoutInflater.from(context).inflate(resId, null);
			setContentView(view);
		}
		return this;
	}

	public int getStyleId(String name) {
		return ResourceUtil.getStyleId(context, name);
	}
}
