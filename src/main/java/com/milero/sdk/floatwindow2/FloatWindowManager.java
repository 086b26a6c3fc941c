/*
 * Manages one float window popup and its tabs through static state shared by all callers. The
 * first showFloatWindow goes through createPopup, which inflates and sizes the window by
 * orientation, fills in the account details and builds the tabs via initTabs. Later calls re-show
 * the same popup and refresh the account text and tab contents. Tab clicks reach switchTab, which
 * creates each tab's FloatContent lazily and toggles visibility. showContent and clearContent
 * manage one extra MessageContent panel. isShowing follows visibility and is cleared by the
 * dismiss listener.
 */
package com.milero.sdk.floatwindow2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.config.YPStyle;
import com.milero.sdk.floatviewv2.FloatWindowTabView;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.message.MessageStore;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.ViewUtil;

import java.util.Random;

public class FloatWindowManager {

	/**
	 * This array is filled by initTabs and stays null until the first popup is built, which
	 * setTabTipVisible checks.
	 */
	public static TabItem[] tabItems;
	/**
	 * Created once by createPopup and reused by every later showFloatWindow call, so it keeps the
	 * size chosen at creation.
	 */
	public static PopupWindow popupWindow;
	/**
	 * Index of the selected tab. switchTab returns early when asked for this same index.
	 */
	public static int currentTab;
	public static boolean isShowing;
	
    static public class TabItem {
    	public FloatWindowTabView tabView;
    	public FloatContent content;
    	public String title;
    	public String icon;
    	public boolean selected;
    }
    
	public static Animation createSlideAnimation(float fromXDelta, float toXDelta) {
	    // Horizontal offsets are fractions of the view's own width, so -1f moves it one full width
	    // to the left. The vertical offset stays zero.
	    Animation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta,
	            Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_PARENT, 0f,
	            Animation.RELATIVE_TO_PARENT, 0f);
	    slideAnim.setDuration(300);
	    slideAnim.setInterpolator(new DecelerateInterpolator());

	    return slideAnim;
	}
	
	public static PopupWindow getPopupWindow() {
		return popupWindow;
	}

	/**
	 * Indexes 0 to 2 map to the menu, message and coupon tabs, and any other index gives null.
	 */
	public static FloatContent createContent(int position, Context context, RelativeLayout contentLayout) {
		switch(position) {
		case 0:
			return new MenuTab(context, contentLayout);
		case 1:
			return new MessageTab(context, contentLayout);
		case 2:
			return new CouponTab(context, contentLayout);
		}
		return null;
	}
	
	public static FloatWindowTabView createTabView(Context context, boolean selected, String text, String iconImage, boolean tip) {
		 FloatWindowTabView tabView = new FloatWindowTabView(context);
		 tabView.setSelect(selected);
		 tabView.setText(text);
		 tabView.setIcon(context, iconImage);
		 tabView.setTipVisible(tip);
		 return tabView;
	}
	
	public static void setContentVisibility(final int position) {
		// Only the content at position is shown. The others become INVISIBLE, which keeps their
		// layout space. Tabs whose content was never created are skipped.
		for(int i=0; i<tabItems.length; i++) {
			if(i == position) {
				if(tabItems[i].content != null) {
					tabItems[i].content.setVisibility(View.VISIBLE);
				}
			}else {
				if(tabItems[i].content != null)
					tabItems[i].content.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Toggles only the tab's tip dot, not its selected state. Indexes above the last tab are
	 * ignored, and so is every call before the window's tabs exist (initTabs reads the unread
	 * state itself).
	 */
	public static void setTabTipVisible(int index, boolean visible) {
		if(tabItems == null || index > tabItems.length-1) return;
		if(tabItems[index].tabView != null) {
			tabItems[index].tabView.setTipVisible(visible);
		}
		// Afterwards, each content already created on the first two tabs gets its onShow hook.
		refreshTabContents();
	}
	
	public static void showFloatWindow(Context context, boolean ballOnLeft) {
		// Nothing is shown without a user, because the account name and auth state below are read
		// from that user.
		if(AccountManager.get().getUser() == null) {
			LogUtil.e("show floatwindow error: user is null");
			return;
		}
		
		// Reuse path: re-show the popup, mark it showing and run the onShow hooks. Then rewrite
		// the account name and auth label so they match the current user.
		if(popupWindow != null) {
			// The context must be an Activity, because its decor view anchors the popup.
			Activity activity = (Activity) context;
			showPopup(activity, activity.getWindow().getDecorView(), popupWindow);
			isShowing = true;
			refreshTabContents();
			
			View view = popupWindow.getContentView();
    		TextView accountTv = view.findViewById(ResourceUtil.getId(context, "account"));
			accountTv.setText(AccountManager.get().getUser().getUser_name());
			
			TextView authText = view.findViewById(ResourceUtil.getId(context, "auth"));
			// An auth flag of 1 hides the label with INVISIBLE, keeping its space; any other value
			// shows it.
			if(AccountManager.get().getUser().getIs_idauth()==1){ //已经实名
				authText.setVisibility(View.INVISIBLE);
			}else{
				authText.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		createPopup(context);
	}
	
	public static void createPopup(Context context) {
		// These are design sizes in dp. Landscape uses the 526 dp width with the full screen
		// height. Portrait uses the full screen width with the 548 dp height.
		int widthDp = 526, heightDp = 548;
		Activity activity = (Activity) context;
		int screenWidth = SystemUtils.getScreenWidth(activity);
		int screenHeight = SystemUtils.getScreenHeight(activity);
		
		View contentView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ppa_floatwindow_select"), null);
		String popupAnimationName = "ppaPopupAnimation";
		int width, height;
		// Portrait also switches to the second animation style, which is looked up by name.
		if(ScreenHelper.isPortrait(context)) { //竖屏
			popupAnimationName = "ppaPopupAnimation2";
			
			width = screenWidth;
			height = ViewUtil.dpToPx(heightDp, contentView);
		}else {
			width = ViewUtil.dpToPx(widthDp, contentView);
			height = screenHeight;
		}
		LogUtil.e("floatwindowview height: " + height);
		popupWindow = new PopupWindow(contentView, width, height);
		contentView = popupWindow.getContentView();
														
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		// Touches outside the popup dismiss it. The dismiss listener then clears isShowing, and it
		// does the same after hideWithAnimation's dismiss.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
		          @Override
		          public void onDismiss() {
		        	  isShowing = false;
		          }
	    });
		popupWindow.setAnimationStyle(ResourceUtil.getStyleId(context, popupAnimationName));
		// The popup is shown before its children are filled in, and the views below update in
		// place.
		showPopup(activity, activity.getWindow().getDecorView(), popupWindow);
	
		View titleView = contentView.findViewById(ResourceUtil.getId(context, "strategy_layout"));
		titleView.setBackgroundResource(ResourceUtil.getDrawableId(context, YPStyle.FloatWindowNavigateColor));
		//实名认证标签处理
		TextView authText = contentView.findViewById(ResourceUtil.getId(context, "auth"));
		if(AccountManager.get().getUser().getIs_idauth()==1){ //已经实名
			authText.setVisibility(View.INVISIBLE);
		}else{
			authText.setVisibility(View.VISIBLE);
		}
		//用户名
		TextView accountTv = contentView.findViewById(ResourceUtil.getId(context, "account"));
		accountTv.setText(AccountManager.get().getUser().getUser_name());
		// nextInt(19) gives 0 to 18, so position is 1 to 19. This picks one of the drawables
		// ppa_head_1 to ppa_head_19 at random each time the popup is created.
		int position = new Random().nextInt(19) + 1;
		LogUtil.e("------"+position);
		int headId = ResourceUtil.getDrawableId(context,"ppa_head_"+position);
		// If getDrawable cannot resolve the id, it throws NotFoundException. The exception is
		// printed, and the name is left without an icon.
		try {
			Drawable drawable = context.getResources().getDrawable(headId);
			accountTv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		// The selection is reset to the first tab, matching what initTabs marks as selected.
		currentTab = 0;
		initTabs(context, contentView);
		
		isShowing = true;
	}

    public static void initTabs(final Context context, View contentView) {
    	// The tab layout is inflated into the popup's content area, and the tab panels go into
    	// that layout's own content_layout.
    	final RelativeLayout contentLayout = contentView.findViewById(ResourceUtil.getId(context, "content"));
    	
    	String layoutName = ScreenHelper.isPortrait(context) ? "ppa_floatwindow_tab_vertical" : "ppa_floatwindow_tab";
         LayoutInflater inflater = LayoutInflater.from(context);
         final View tabView = inflater.inflate(ResourceUtil.getLayoutId(context, layoutName), null);
         contentLayout.addView(tabView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
         final RelativeLayout tabContentLayout = tabView.findViewById(ResourceUtil.getId(context, "content_layout"));
         
         String[] actionTexts = {ResourceUtil.getString(context, "ppa_floatview_tab1_title"),
				 ResourceUtil.getString(context, "ppa_floatview_tab2_title")};
         
         
         // Four icon names are listed, but only the first tabCount of them are used.
         String[] iconImages = {"ppa_floatview_icon_menu",
         						"ppa_floatview_icon_msg",
         						"ppa_floatview_icon_coupon",
         						"ppa_floatview_icon_activity"};
         
         // Only two tabs are built and tabItems is sized to match. actionTexts must hold at least
         // tabCount entries.
         int tabCount=2;
         LinearLayout tabLayout = tabView.findViewById(ResourceUtil.getId(context, "group_tab"));
         tabItems = new TabItem[tabCount];
         for(int i=0; i<tabCount; i++) {
        	 TabItem tabItem = new TabItem();
          	tabItem.title = actionTexts[i];
          	tabItem.icon = iconImages[i];
          	
        	 // Only the second tab can show a tip dot, and it does so when the current user has
        	 // unread messages.
        	 if(i==1){
        		 tabItem.tabView = createTabView(context, false, actionTexts[i], iconImages[i],MessageStore.get().hasUnreadMessage(AccountManager.get().getUser().getGuid()));
        	 }else{
        		 tabItem.tabView = createTabView(context, false, actionTexts[i], iconImages[i],false);
        	 }	
        	 tabLayout.addView(tabItem.tabView);
             // The index is stored as the view tag so that the shared click handler knows which
             // tab was pressed.
             tabItem.tabView.setTag(i);
             tabItem.tabView.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					int position = (Integer)v.getTag();
 					openTab(context, tabContentLayout, position);
 				}
 			});
              tabItems[i]=tabItem;
        }
         
         // The first tab starts selected and its content is created right away. The other tabs'
         // contents wait for switchTab.
         tabItems[0].selected = true;
         tabItems[0].tabView.setSelect(true);
         tabItems[0].content = createContent(0, context, tabContentLayout);
	}
	
	public static void showPopup(Context context, View rootView, PopupWindow popupWindow) {
		// Portrait anchors the popup at the bottom and landscape at the start edge, matching the
		// sizes from createPopup.
		popupWindow.showAtLocation(rootView, ScreenHelper.isPortrait(context) ? Gravity.BOTTOM : Gravity.START, 0, 0);
	}

	public static void openTab(Context context, RelativeLayout contentLayout, int position) {
		switchTab(context, contentLayout, position);
	}
	
	public static void showContent(Context context, RelativeLayout contentLayout, int contentType, Object data) {
		// Only one extra panel exists at a time, so the previous one is removed before the new
		// MessageContent is added to contentLayout.
		clearContent();
		currentContent = new MessageContent(context, contentLayout, contentType, data);
	}
	
	public static void switchTab(Context context, RelativeLayout contentLayout, int position) {
		// Re-selecting the current tab does nothing, so an open extra panel stays until a
		// different tab is chosen.
		if(currentTab == position) return;
		currentTab = position;
		// Switching tabs removes the extra panel's view, but the reference is kept. A later
		// clearContent calls removeContent again, which only clears an already null view.
		if(currentContent != null)
			currentContent.removeContent();
		setContentVisibility(position);
		// Content is created on the first visit, after setContentVisibility has run, so the new
		// content has to be made visible explicitly.
		if(tabItems[position].content == null) {
			tabItems[position].content = createContent(position, context, contentLayout);
		}
		tabItems[position].content.setVisibility(View.VISIBLE);
		
		// The highlight on each tab view and each selected flag are updated together.
		for(int i=0; i<tabItems.length; i++) {
			tabItems[i].tabView.setSelect(i == position);
			tabItems[i].selected = (i == position);
		}
	}
	
	/**
	 * The extra panel opened by showContent, or null when none is open.
	 */
	public static FloatContent currentContent;
	
	public static void refreshTabContents() {
		// Only the first two tabs are refreshed. This needs tabItems built by initTabs, with at
		// least two entries.
		if(tabItems[0].content != null) {
			(tabItems[0].content).onShow();
		}
		if(tabItems[1].content != null) {
			(tabItems[1].content).onShow();
		}
	}
	
	
	public static void clearContent() {
		if(currentContent != null) {
			currentContent.removeContent();
			currentContent = null;
		}
	}
	
	public static void hideWithAnimation() {
		if(popupWindow == null) return;

		// The content slides left by its own width and is dismissed in onAnimationEnd, after which
		// the dismiss listener clears isShowing.
		Animation slideOut = createSlideAnimation(0f, -1f);
		popupWindow.getContentView().startAnimation(slideOut);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				FloatWindowManager.getPopupWindow().dismiss();
			}
		});
	}
}
