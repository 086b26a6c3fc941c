/*
 * Shows the current user's messages as a list. The constructor and onShow both load the messages
 * stored for the user's guid with states 0 and 1 and bind them through a MessageAdapter. Tapping a
 * message opens its content, stores state 1 for it, refreshes the float-view tips, hides that
 * row's new-message mark and reports a click event. The constructor wires the list only when
 * messages exist and otherwise shows the empty view; in that case onShow wires the list itself
 * later.
 */
package com.milero.sdk.floatwindow2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.message.MessageStore;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.param.ClickEventInfo;
import com.milero.sdk.param.MessageInfo;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.List;

public class MessageTab extends FloatContent{
	
	public String layoutName = "ppa_floatwindow_tab_msg";
	public List<MessageInfo> messages;
	public ListView listView;
	public MessageAdapter adapter;
	
	
	public MessageTab(final Context context, final RelativeLayout container){
		super(context, container);
		view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, layoutName), null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(margin, margin, margin, margin);
		container.addView(view, params);
		messages = 
				MessageStore.get().getMessages(AccountManager.get().getUser().getGuid(), new int[]{0,1});
		if(messages.size() > 0){
			listView = view.findViewById(ResourceUtil.getId(context, "list"));
			adapter = new MessageAdapter(context, ResourceUtil.getLayoutId(context, "ppa_floatwindow_tab_msg_item"), messages);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
					// Reads the messages field when the tap happens, so after onShow replaces the
					// list and adapter, position still indexes the list being displayed.
					final MessageInfo info = messages.get(position);
					FloatWindowManager.showContent(context, container, 0, info);
					MessageStore.get().updateState(info.getId(), 1);
					SdkCore.get().showMyFloatViewTips();
					
					// Here view is the tapped row, because the listener parameter hides the field,
					// so the lookup finds that row's own mark.
					ImageView newMsg = view.findViewById(ResourceUtil.getId(context, "newmsgtab"));
					newMsg.setVisibility(View.INVISIBLE);
					RequestUtil.clickevent(context, ClickEventInfo.ClickFloatViewMessage, info.getId(), info.getTitle(), info.getMessage());
				}
			});
		}else{
			RelativeLayout empty = view.findViewById(ResourceUtil.getId(context, "empty"));
			empty.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onShow() {
		if(view != null){
			// A null listView means the constructor found no messages. The listener is attached
			// here once and hands taps to handleItemClick.
			if(listView == null){
				listView = view.findViewById(ResourceUtil.getId(context, "list"));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position,
							long id) {
						MessageTab.this.handleItemClick(parent, itemView, position, id);
					}
				});
			}
			messages = 
					MessageStore.get().getMessages(AccountManager.get().getUser().getGuid(), new int[]{0,1});
			// The empty view is hidden only when messages exist; nothing on this path makes it
			// visible again.
			if(messages.size() > 0){
				view.findViewById(ResourceUtil.getId(context, "empty")).setVisibility(View.GONE);
			}
			// A new adapter is built on each show instead of updating the old one, so the list
			// always reflects the store's current states.
			adapter = new MessageAdapter(context, ResourceUtil.getLayoutId(context, "ppa_floatwindow_tab_msg_item"), messages);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same steps as the constructor's listener.
	 */
	public final void handleItemClick(AdapterView<?> parent,View itemView, int position,
			long id){
		final MessageInfo info = messages.get(position);
		FloatWindowManager.showContent(context, container, 0, info);
		MessageStore.get().updateState(info.getId(), 1);
		SdkCore.get().showMyFloatViewTips();
		
		// Only the clicked row's mark is hidden at once. Because state 1 is also stored, getView
		// hides the mark whenever that row is bound again.
		ImageView newMsg = itemView.findViewById(ResourceUtil.getId(context, "newmsgtab"));
		newMsg.setVisibility(View.INVISIBLE);
		RequestUtil.clickevent(context, ClickEventInfo.ClickFloatViewMessage, info.getId(), info.getTitle(), info.getMessage());
	}
	
	public static class MessageAdapter extends ArrayAdapter<MessageInfo>{

		public Context context;
		public int layoutResId;
		
		public MessageAdapter(Context context, int layoutResourceId, List<MessageInfo> objects) {
			super(context, layoutResourceId, objects);
			this.context = context;
			this.layoutResId = layoutResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The first inflate of a row caches its three child views in the row's tag, and
			// recycled rows reuse them without further lookups.
			MessageViewHolder holder = null;
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(layoutResId, parent, false);
				holder = new MessageViewHolder();
				holder.titleView = convertView.findViewById(ResourceUtil.getId(context, "title"));
				holder.dateView = convertView.findViewById(ResourceUtil.getId(context, "dt"));
				holder.stateIcon = convertView.findViewById(ResourceUtil.getId(context, "newmsgtab"));
				convertView.setTag(holder);
			}else{
				holder = (MessageViewHolder) convertView.getTag();
			}
			MessageInfo info = getItem(position);
			holder.titleView.setText(info.getTitle());
			// The creation time is shown with the pattern MM-dd HH:mm, without the year.
			String dateStr = Utils.getDate(info.getCreateTime(), "MM-dd HH:mm");
			holder.dateView.setText(dateStr);
			// Both branches set the visibility because a recycled row may still carry the previous
			// message's setting. State 0 shows the mark, and any other state hides it.
			if(info.getState() == 0){
				holder.stateIcon.setVisibility(View.VISIBLE);
			}else{
				holder.stateIcon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
		public static class MessageViewHolder{
			public TextView titleView;
			public TextView dateView;
			public ImageView stateIcon;
		}
	}
}
