/*
 * Feeds a list of account name strings to an AdapterView, one row per entry, using a row layout
 * and text view looked up by name. setAccounts swaps in a new list and tells the view to redraw.
 * getView reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.milero.sdk.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milero.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter {
	public List<String> accounts;
	public LayoutInflater inflater;
	public Context context;

	public AccountAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		accounts = new ArrayList<String>();
	}

	/**
	 * Keeps the caller's list reference itself, so a null list makes getCount throw.
	 */
	public void setAccounts(List<String> accounts) {
		this.accounts = accounts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row pays for inflation and findViewById; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "ppa_login_account_item"), null);
			holder = new ViewHolder();
			holder.accountName = convertView.findViewById(ResourceUtil.getId(context, "tv_account_name"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.accountName.setText(accounts.get(position));
		return convertView;
	}

	public static class ViewHolder {
		public TextView accountName;
	}
}
