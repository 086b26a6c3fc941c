/*
 * Shows a non-cancelable anti-addiction notice with a given title and message, and its single
 * button acts by type. Type 1 only dismisses; type 2 logs out through SdkCore and dismisses, or,
 * when exit is true, finishes the game activity and ends the process. Any other type leaves the
 * button without a listener, and with back and outside touches disabled the dialog then stays
 * until dismissed from code.
 */
package com.milero.sdk.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.util.ResourceUtil;

public class AntiAddictionDialog extends BaseDialog {
	
	public TextView titleView, contentView;
	public Button okButton;

	public AntiAddictionDialog(Context context, String title, String content,
			final int type, final boolean exit) {
		super(context, ResourceUtil.getStyleId(context, "ppa_waite_dialog"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		View view = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "ppa_fangchenmi_dialog"),
				null);
		setContentView(view);

		titleView = view.findViewById(ResourceUtil.getId(context,
				"title"));
		contentView = view.findViewById(ResourceUtil.getId(context,
				"content"));
		okButton = view
				.findViewById(ResourceUtil.getId(context, "ok"));

		titleView.setText(title);
		contentView.setText(content);

		if (type == 1) { // 关闭
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AntiAddictionDialog.this.dismiss();
				}
			});
		}

		if (type == 2) { // 返回登录
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// System.exit does not return, so the logout and dismiss below run only when
					// exit is false.
					if (exit) {
						SdkCore.get().getGameActivity().finish();
						System.exit(0);
					}
					SdkCore.get().logout();
					AntiAddictionDialog.this.dismiss();
				}
			});
		}

	}

}
