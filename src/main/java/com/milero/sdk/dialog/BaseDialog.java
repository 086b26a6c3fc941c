/*
 * Base for SDK dialogs. It keeps the constructing Context so subclasses can look up string
 * resources by name through getStr, with or without a theme.
 */
package com.milero.sdk.dialog;

import android.app.Dialog;
import android.content.Context;

import com.milero.sdk.util.ResourceUtil;

public abstract class BaseDialog extends Dialog {
	public Context mContext;

	public BaseDialog(Context context) {
		super(context);
		mContext = context;
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public String getStr(String name) {
		return ResourceUtil.getString(mContext, name);
	}
}
