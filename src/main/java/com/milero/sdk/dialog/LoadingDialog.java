/*
 * Builds a titleless wait dialog in the caller's theme from a layout looked up by name. Touching
 * outside does not close it, but back still can, because cancelable keeps its default.
 */
package com.milero.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.milero.sdk.util.ResourceUtil;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);

		View view = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "ppa_wait_dialog"), null);
		this.setContentView(view);
	}
}
