/*
 * Computes a vertical offset that moves a floating window clear of screen regions. findFreeRect
 * picks a region on the same half of the screen as the window's x, gated by that side's space
 * value. computeYOffset then shifts param.y above or below that region. Screen sizes come from
 * SystemUtils with the context cast to Activity, so the context must be an Activity whenever a
 * size is needed.
 */
package com.milero.sdk.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.util.SystemUtils;

import java.util.Iterator;
import java.util.List;

public class PopupPositioner {

	static {
		HttpConstants.isDebug();
	}

	public static int getScreenWidth(Context context) {
		return SystemUtils.getApplicationWidth((Activity) context);
	}

	// computeYOffset 只处理垂直方向的偏移，以避让或者靠近区域
	public static int computeYOffset(Context context,
									 WindowManager.LayoutParams param, AvoidRegions areas) {
		int yoff;
		Rect region;
		// With no regions, or none usable on this side, the window keeps its own y.
		if (areas == null) {
			yoff = param.y;
			return yoff;
		}
		if ((region = findFreeRect(context, areas, param)) == null) {
			yoff = param.y;
			return yoff;
		}
		int height = SystemUtils.getApplicationHeight((Activity) context);

		/*
		 * 主要策略为： 1. 如果避让区域贴近屏幕上边，则选取避让区域底边 2. 如果避让区域贴近屏幕下边，则选取避让区域的上边 3.
		 * 如果浮窗(在默认的offset)与空闲区域垂直方向都不相交，则不偏移 4. 其他情况，选取离避让区域最近的一边做为偏移基准
		 */

		int avoidH = areas.getHeight();
		int y = param.y;
		// Example: region top 0, bottom 120 and y 50 give 120.
		if (region.top <= 0 && y <= region.bottom) {
			yoff = region.bottom;
		} else if (region.top > 0 && region.bottom >= height) {
			// 避让区域贴近屏幕下边：浮窗起点在区域上边之上则不动，否则放到区域上边
			if (y < region.top) {
				yoff = y;
			} else {
				// Example: app height 1920, region 1700 to 1920, stored height 150 and y 1800 give
				// 1700 - 150 = 1550.
				yoff = region.top - avoidH;
			}
		} else if (y + avoidH < region.top || y > region.bottom) { // y起始位置，top和bottom都没搭上浮窗，直接返回不动
			yoff = y;
		} else {
			// Example: height 1920, region 600 to 800, stored height 150 and y 500 overlap because
			// 650 >= 600; y is in the upper half and 600 > 150, so the result is 450.
			if (y <= height / 2 && region.top > avoidH) {
				// 靠近屏幕上方，且区域上面放得下浮窗，则放到区域上边
				yoff = region.top - avoidH;
			} else {
				// 其他情况放到避让区域的底边
				yoff = region.bottom;
			}
		}

		return yoff;
	}

	public static Rect findFreeRect(Context ctx, AvoidRegions areas,
									 WindowManager.LayoutParams param) {
		Rect region;
		if (isLeftSide(ctx, param.x) && areas.getLeftSpace() <= 0) {
			region = null;
		} else if (!isLeftSide(ctx, param.x) && areas.getRightSpace() <= 0) {
			region = null;
		} else {

			List<Rect> list = areas.getRects();
			region = null;
			if (list != null) {
				int count;
				count = list.size();
				if (count > 0) {
					// The last matching rect wins. On the left half a rect matches when its left
					// is at most 0, on the right half when it is at least 0.
					for (Iterator<Rect> it = list.iterator(); it.hasNext(); ) {
						Rect rect;
						rect = it.next();
						if ((isLeftSide(ctx, param.x) && rect.left <= 0)
								|| (!isLeftSide(ctx, param.x) && rect.left >= 0)) {
							region = rect;
						}
					}

				}
			}

		}
		return region;

	}

	public static boolean isLeftSide(Context ctx, int x) {
		boolean leftSide;
		if (x < getScreenWidth(ctx) / 2) {
			leftSide = true;
		} else {
			leftSide = false;
		}
		return leftSide;
	}

	public static class AvoidRegions {

		public List<Rect> rects;
		public int leftSpace;
		public int rightSpace;
		public int height;

		public AvoidRegions(List<Rect> rects, int height, int leftSpace,
							int rightSpace) {
			this.rects = rects;
			this.height = height;
			this.leftSpace = leftSpace;
			this.rightSpace = rightSpace;
		}

		public int getLeftSpace() {
			return this.leftSpace;
		}

		public List<Rect> getRects() {
			return this.rects;
		}

		public int getRightSpace() {
			return this.rightSpace;
		}

		public int getHeight() {
			return height;
		}

	}
}
