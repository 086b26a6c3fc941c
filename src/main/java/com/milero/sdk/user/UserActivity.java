/*
 * Hosts the login-flow pages (login, real-name, quick and phone registration, password recovery)
 * as UserBaseView children of one RelativeLayout. Pages are created on first use, cached in views,
 * and swapped by toggling visibility. currentView records which DialogPage is showing. The
 * starting page comes from the "viewenum" extra set by createIntent. Back finishes the activity
 * and, for the four login and registration pages, reports a cancelled login to the SDK listener.
 */
package com.milero.sdk.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.milero.sdk.cp.SDKCode;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.ViewMarker;
import com.milero.sdk.user.view.FindPasswordView;
import com.milero.sdk.user.view.LoginView;
import com.milero.sdk.user.view.RealnameView;
import com.milero.sdk.user.view.RegisterPhoneView;
import com.milero.sdk.user.view.RegisterQuickView;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.screenshot.ScreenShotUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserActivity extends Activity implements ViewMarker {
    public Activity activity;
    public RelativeLayout rootLayout;
    public List<UserBaseView> views = new ArrayList<>();
    public DialogPage currentView = DialogPage.LoginView;

    public static class UserHandler extends Handler {

        public UserHandler(UserActivity activity) {
            // The WeakReference is created and discarded, and handleMessage only defers to
            // Handler, so this handler acts on no messages.
            new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public static Intent createIntent(Context context, DialogPage page) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("viewenum", page);
        return intent;
    }

    /**
     * 获取视图，不存在时创建
     */
    public final UserBaseView getOrCreateView(DialogPage page) {
        UserBaseView view = null;
        // Linear scan over the cache; with duplicate pages the last match would win, but creation
        // below adds at most one per page.
        for (UserBaseView v : views) {
            if (v.getPage() == page) {
                view = v;
            }
        }
        if (view == null) {
            switch (page) {
                case LoginView:
                    view = new LoginView(this);
                    break;
                case RealNameView:
                    view = new RealnameView(this);
                    break;
                case RegisterQuickView:
                    view = new RegisterQuickView(this);
                    break;
                case RegisterPhoneView:
                    view = new RegisterPhoneView(this);
                    break;
                case FindPasswordView:
                    view = new FindPasswordView(this);
                    break;
                default:
                    break;
            }
            // Each new view is cached, centered in rootLayout, and added to it, so rootLayout must
            // already be set (onCreate does this before prepareView).
            views.add(view);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(params);
            rootLayout.addView(view);
        }
        return view;
    }

    /**
     * 关闭当前Activity
     */
    public void closeActivity() {
        finish();
    }

    public void showView(DialogPage page, Object obj) {
        UserBaseView view = getOrCreateView(page);
        view.setOnAppViewCliListener(this);
        view.setData(obj);
        setCurrentView(view);
    }

    public final void setCurrentView(UserBaseView newView) {
        for (UserBaseView v : views) {
            // Only the view for the old currentView is hidden. INVISIBLE keeps its layout space,
            // and the page stays in the cache for reuse.
            if (v.getPage() == currentView) {
                v.setVisibility(View.INVISIBLE);
            }
        }
        // For example, from LoginView, showView(RegisterPhoneView, obj) hides the login view,
        // creates or reuses the phone view, shows it, and sets currentView to RegisterPhoneView.
        newView.setVisibility(View.VISIBLE);
        currentView = newView.getPage();
    }

    public final void releaseViews() {
        for (UserBaseView v : views) {
            v.onRelease();
        }
        views.clear();
        // views is null after this, so getOrCreateView, showView and setCurrentView must not run
        // after onDestroy.
        views = null;
    }

    @Override
    public void finish() {
        super.finish();
        LogUtil.dwithLine("finish!!!");
        // The transition is set right after finish so it applies to this exit.
        overridePendingTransition(ResourceUtil.getAnimId(this, "ppa_activity_enter_anim"), ResourceUtil.getAnimId(this,"ppa_activity_exit_anim"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.dwithLine("onCreate");
        new UserHandler(this);
        activity = this;
        // The layout is set before findViewById, which needs it to find main_activity.
        setContentView(ResourceUtil.getLayoutId(activity, "ppa_user_view_activity"));
        rootLayout = findViewById(ResourceUtil.getId(activity, "main_activity"));
        // Touches outside the window do not close the activity.
        setFinishOnTouchOutside(false);
        Intent intent = this.getIntent();
        // The enum travels as a Serializable extra. The first page is created and given its
        // listener here but is not passed through setCurrentView.
        prepareView((DialogPage) intent.getExtras().get("viewenum"));
        currentView = (DialogPage) intent.getExtras().get("viewenum");
    }

    /**
     * 创建用户视图并设置监听
     */
    public final void prepareView(DialogPage page) {
        UserBaseView view = getOrCreateView(page);
        view.setOnAppViewCliListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.dwithLine("onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.dwithLine("onDestroy");
        releaseViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
        // RealNameView is not in this list, so Back from the real-name page closes without a login
        // callback.
        if (currentView == DialogPage.LoginView ||
                currentView == DialogPage.RegisterPhoneView ||
                currentView == DialogPage.RegisterQuickView ||
                currentView == DialogPage.FindPasswordView) {
            SdkCore.get().getYPSdkListener().onLogin(SDKCode.CODE_CANCEL, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are also passed to ScreenShotUtil so it can continue its own request.
        ScreenShotUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("isRun", "onConfigurationChanged");
        String land = "当前屏幕切换成横屏显示";
        String port = "当前屏幕切换成竖屏显示";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("isRun", land);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("isRun", port);
        }
    }

}
