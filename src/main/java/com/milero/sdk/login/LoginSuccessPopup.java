/*
 * Shows a welcome banner for the logged-in user at the top of an activity and removes it after
 * displayDuration. show wires the switch button to log out through SdkCore and registers the
 * caller's dismiss listener. showOnActivity then displays the banner and posts a delayed Runnable
 * that sends message 0, which the handler turns into dismiss plus the dismiss callback. Tapping
 * switch dismisses at once and calls the logout listener instead.
 */
package com.milero.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.config.YPStyle;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.popup.BasePopupWindow;
import com.milero.sdk.util.ResourceUtil;

public class LoginSuccessPopup extends BasePopupWindow {

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the popup, so that
	 * thread must have one.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case 0:
					LoginSuccessPopup.this.dismiss();
					if (dismissListener != null) {
						dismissListener.onDismiss();
					}
					break;
			}
		}
	};

	public LoginSuccessPopup(Context context) {
		super(context);

		// With no user, no content view is set, so nothing is ever shown, yet showOnActivity still
		// schedules the timed dismissal that calls the dismiss listener.
		if (isNotLoggedIn())
			return;

		LoginSuccessPopup
				.this
				.setContentLayout(getLayoutId("ppa_user_login_welcome_view"))
				.setSize(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT)
				.setAnimationStyle(getStyleId("ppa_login_success_view_anim"))
				.setOutsideTouchable(false);
		UserInfo user = AccountManager.get().getUser();

		LoginSuccessPopup.this.setText(getId("name"), user.getUser_name());

		LoginSuccessPopup.this.setOnClickListener(getId("swit"),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						handler.removeMessages(0);

						LoginSuccessPopup.this.dismiss();
						if (logoutListener != null) {
							logoutListener.onLogout();
						}
					}
				});

		ImageView floatIV = contentView.findViewById(getId("q_logo"));
		floatIV.setImageResource(ResourceUtil.getDrawableId(context,
				YPStyle.FloatImage));
	}

	/**
	 * 4 * 1000 = 4000 ms. Field initializers run before the constructor body, so the value is
	 * ready before showOnActivity reads it.
	 */
	public int displayDuration = 4 * 1000;

	/**
	 * ctx must be an Activity, since it is cast for display.
	 */
	public static LoginSuccessPopup show(Context ctx, DismissListener listener) {
		LoginSuccessPopup popup = new LoginSuccessPopup(ctx);
		popup.setLogoutListener(new LogoutListener() {

			@Override
			public void onLogout() {
				SdkCore.get().logout();
			}
		});
		popup.setDismissListener(listener).showOnActivity((Activity) ctx);
		return popup;
	}

	public DismissListener dismissListener;
	public LogoutListener logoutListener;

	public interface DismissListener {
		void onDismiss();
	}

	public interface LogoutListener {
		void onLogout();
	}

	public LoginSuccessPopup setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
		return this;
	}

	public LoginSuccessPopup setLogoutListener(LogoutListener listener) {
		this.logoutListener = listener;
		return this;
	}

	public void showOnActivity(Activity act) {

		if (act.getWindow() != null) {
			super.showAtLocation(act.getWindow().getDecorView(),
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);

			scheduleDismiss(displayDuration);

		}
	}

	public final void scheduleDismiss(int delayMillis) {
		// The Runnable sends message 0 rather than dismissing directly, so the dismissal and the
		// listener call both run in handleMessage.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}, delayMillis);
	}

	public final boolean isNotLoggedIn() {
		if (AccountManager.get().getUser() == null) {
			return true;
		}
		return false;
	}

	public void dismissNow() {
		dismiss();
		handler.removeMessages(0);
	}

}
