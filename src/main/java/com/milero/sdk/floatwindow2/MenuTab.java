/*
 * Shows the account menu tab as a grid of icons with labels. prepareMenuData builds two parallel
 * arrays, drawable names and label strings, from a style flag, the current user's phone-binding
 * and ID-auth states, the announcement info and the customer-service setting, and writes them into
 * the single MenuAdapter. onShow rebuilds those arrays each time the tab is shown. A tap is routed
 * by the tapped item's drawable name, not its position, to a window, dialog or activity.
 */
package com.milero.sdk.floatwindow2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.config.YPStyle;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.dialog.AnnouncementDialog;
import com.milero.sdk.floatviewv2.WorkOrderActivity;
import com.milero.sdk.floatwindow.BindPhoneWindow;
import com.milero.sdk.floatwindow.RealNameWindow;
import com.milero.sdk.floatwindow.ResetPasswordWindow;
import com.milero.sdk.floatwindow.UnbindPhoneWindow;
import com.milero.sdk.floatwindow.WxGzhHelper;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class MenuTab extends FloatContent {

	public String layoutName = "ppa_floatwindow_tab_menu";
	public MenuAdapter menuAdapter;

	public MenuTab(Context context,final RelativeLayout container) {
		super(context, container);
		view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, layoutName), null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(margin, margin, margin, margin);
		container.addView(view, params);
		// The adapter starts with empty arrays, so getCount is 0 until prepareMenuData fills it.
		// It must exist before prepareMenuData runs, because that method writes straight into its
		// fields.
		menuAdapter = new MenuAdapter(context, new String[0], new String[0]);
		prepareMenuData(context);
		bindGridEvent(context, view);
	}
	
	/**
	 * Resolves the key against the context held by FloatContent, not against a passed-in one.
	 */
	public final String getString(String key){
		return ResourceUtil.getString(this.context, key);
	}
	
	@Override
	public void onShow() {
		if(view != null){
			GridView gridView = view.findViewById(ResourceUtil.getId(context, "grid"));
			// Rebuilding before the adapter is set again lets the grid follow account changes made
			// since the tab was last shown. For example, after a phone is bound, the bind item
			// becomes the unbind item.
			prepareMenuData(context);
			gridView.setAdapter(menuAdapter);
			menuAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Both lists grow in lockstep, so index i of the icon array and of the text array always
	 * describe the same item, and the icon name doubles as the item's key. Example: ShowActivity
	 * false, phone bound, is_idauth 1, no announcement to show and no customer entry gives four
	 * items: pwd, unbind, switch, private.
	 */
	public final void prepareMenuData(Context context){
		List<String> data = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		if(YPStyle.ShowActivity){
			data.add("ppa_floatview_icon_activity");
			texts.add(ResourceUtil.getString(context, "ppa_floatview_tab_menu_activity_red"));
		}
		
		data.add("ppa_floatview_icon_pwd");
		texts.add(getString("ppa_floatview_tab_menu_pwd"));
		// Exactly one of the bind and unbind items is added, chosen by whether is_bindphone equals
		// 1.
		if(AccountManager.get().getUser().getIs_bindphone() == 1){
			data.add("ppa_floatview_icon_unbind");
			texts.add(getString("ppa_floatview_tab_menu_unbind_phone"));
		}else{
			data.add("ppa_floatview_icon_bind");
			texts.add(getString("ppa_floatview_tab_menu_bind_phone"));
		}
		// The real-name item is added only for is_idauth 0 or 2; any other value, such as 1,
		// leaves it out.
		if(AccountManager.get().getUser().getIs_idauth() == 0 || 
				AccountManager.get().getUser().getIs_idauth() == 2){
			data.add("ppa_floatview_icon_realname");
			texts.add(getString("ppa_floatview_tab_menu_auth"));
		}
		
		// The null check comes first, so isShow() is never called on a missing announcement.
		if(SdkCore.get().mAnnouncementInfo != null && SdkCore.get().mAnnouncementInfo.isShow()){
			data.add("ppa_floatview_icon_announcement");
			texts.add(getString("ppa_floatview_tab_menu_notice"));
		}
		data.add("ppa_floatview_icon_switch");
		texts.add(getString("ppa_floatview_tab_menu_sw_account"));
		if(Utils.isShowFloatViewCustomer()){
			data.add("ppa_floatview_icon_customer");
			texts.add(getString("ppa_floatview_tab_menu_customer"));
		}
		data.add("ppa_floatview_icon_private");
		texts.add(getString("ppa_floatview_tab_menu_private"));
		String[] menuData = new String[data.size()];
		data.toArray(menuData);
		String[] menuItems = new String[texts.size()];
		texts.toArray(menuItems);
		// These assignments replace the adapter's arrays directly and do not redraw anything. The
		// grid changes only once the adapter is set again or notified, as onShow does.
		menuAdapter.itemIcons = menuData;
		menuAdapter.itemTexts = menuItems;
	}

	/**
	 * 绑定菜单项点击事件
	 * 
	 * @param context
	 * @param view
	 */
	public final void bindGridEvent(final Context context, final View view) {
		GridView gridview = view.findViewById(ResourceUtil
				.getId(context, "grid"));
		gridview.setAdapter(menuAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Dispatch compares the drawable name stored at the tapped position, so reordering
				// items in prepareMenuData does not change which action a tap runs.
				String item = menuAdapter.getItem(position);
				if ("ppa_floatview_icon_activity".equals(item) || "ppa_floatview_icon_person".equals(item)) {
					
				} else if ("ppa_floatview_icon_pwd".equals(item)) {
					// Changing the password needs a bound phone. Otherwise a dialog opens whose
					// right button cancels it and opens BindPhoneWindow, while the left button
					// only cancels.
					if(AccountManager.get().getUser().getIs_bindphone() == 1){
						new ResetPasswordWindow(context);
					}else{
						CommonDialog dialog = new CommonDialog(context,
								ResourceUtil.getString(context, "ppa_floatview_bindphone_dialog_title"),
								ResourceUtil.getString(context, "ppa_floatview_bindphone_dialog_content"),
								false);
						dialog.setLeftButtonText(ResourceUtil.getString(context, "ppa_floatview_bindphone_dialog_btn1"));
						dialog.setRightButtonText(ResourceUtil.getString(context, "ppa_floatview_bindphone_dialog_btn2"));
						dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								new BindPhoneWindow(context);
							}
						});
						dialog.show();
					}
				} else if ("ppa_floatview_icon_unbind".equals(item)) {
					new UnbindPhoneWindow(context);
				} else if ("ppa_floatview_icon_bind".equals(item)) {
					new BindPhoneWindow(context);
				} else if ("ppa_floatview_icon_realname".equals(item)){
					new RealNameWindow(
							context);
				} else if("ppa_floatview_icon_announcement".equals(item)){
					AnnouncementDialog dialog = new AnnouncementDialog(context);
					dialog.show();
				} else if("ppa_floatview_icon_customer".equals(item)){
					String url = Utils.getQQCustomerNum();
					// If no customer number is available, a toast is shown and the handler returns
					// without opening anything.
					if(TextUtils.isEmpty(url)){
						SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_floatview_no_qq_num"));
						return;
					}
					Utils.openQQCustomer(context, url);
					
				}else if("ppa_floatview_icon_gzh".equals(item)){
					WxGzhHelper.showGzhPopup(context);
				}else if("ppa_floatview_icon_switch".equals(item)){
					CommonDialog dialog = new CommonDialog(context,
							getString("ppa_floatview_sw_dialog_title"),
							getString("ppa_floatview_sw_dialog_content"),
							false);
					dialog.setLeftButtonText(getString("ppa_floatview_sw_dialog_btn1"));
					dialog.setRightButtonText(getString("ppa_floatview_sw_dialog_btn2"));
					dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming the switch closes the dialog and hides the float window
							// before logging out.
							dialog.dismiss();
							FloatWindowManager.hideWithAnimation();
							SdkCore.get().logout();
						}
					});
					dialog.show();
				}else if("ppa_floatview_icon_problem".equals(item)){
					Intent intent = new Intent(context, WorkOrderActivity.class);
					context.startActivity(intent);
				}else if("ppa_floatview_icon_private".equals(item)){
					Utils.openPrivatActivity(context);
				}
			}
		});
	}

	/**
	 * 菜单列表GridView的Adapter
	 */
	public static class MenuAdapter extends BaseAdapter {

		/**
		 * getCount uses the length of itemIcons, and getView reads itemTexts at the same index.
		 * itemTexts must therefore hold at least as many entries as itemIcons.
		 */
		public String[] itemIcons;
		public String[] itemTexts;
		public LayoutInflater inflater;
		public Context context;

		public MenuAdapter(Context context, String[] itemIcons,
				String[] itemTexts) {
			this.itemIcons = itemIcons;
			this.itemTexts = itemTexts;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return itemIcons.length;
		}

		@Override
		public String getItem(int position) {
			// Returns the drawable name rather than the label, because the click listener uses
			// that name as the item's key.
			return itemIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new ppa_grid_item view. The icon is looked up by its drawable
			// name, and the label is taken from the same index.
			View view = inflater.inflate(ResourceUtil.getLayoutId(context,
					"ppa_grid_item"), null);
			ImageView imageView = view.findViewById(ResourceUtil
					.getId(context, "activity_image"));
			TextView textView = view.findViewById(ResourceUtil
					.getId(context, "activity_text"));
			imageView.setImageResource(ResourceUtil.getDrawableId(context,
					itemIcons[position]));
			textView.setText(itemTexts[position]);
			return view;
		}
	}
	
}
