/*
 * Quick-registration page that generates a random account name and numeric password, lets the user
 * show or mask the password, and registers that pair once the protocol box is ticked.
 * submitQuickRegister sends the pair with an "account,password" credential string that comes back
 * to onSucceed, which splits it and logs in. After a successful login showCutScreenDialog offers a
 * screen capture; either dialog button finishes the hosting activity and runs the real-name check
 * on the game activity. A failed request clears the temporary account in AccountManager and shows
 * the refresh link, which calls fillRandomAccount for a new pair.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.UserRegisterRequestInfo;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.user.UserWebViewActivity;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.util.screenshot.ScreenShotUtil;
import com.milero.sdk.view.TextViewWithLine;
import com.milero.sdk.view.dialog.CommonDialog;
import com.yp.mutil.MutilSdk;

import java.security.SecureRandom;
import java.util.Map;

public class RegisterQuickView extends UserBaseView implements View.OnClickListener {

    /**
     * Checked shows the password in plain text, unchecked masks it; fillRandomAccount sets it
     * checked.
     */
    public CheckBox eyeCheckBox;
    public EditText passwordInput;
    public TextView accountView;
    public TextView refreshAccountView;
    public Button enterButton;
    public TextView backToLoginView;
    public TextView protocolTips;
    public CheckBox agreeCheckBox;


    public RegisterQuickView(Context context) {
        super(context);
    }

    public RegisterQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterQuickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any data passed to this page is ignored.
     */
    @Override
    public void setData(Object data) {
    }

    /**
     * Picks length characters uniformly from chars using SecureRandom, and characters may repeat.
     * A length of 0 returns "". An empty chars with length above 0 throws IllegalArgumentException
     * from nextInt(0).
     */
    public final String randomString(String chars, int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i += 1) {
            // nextInt(n) returns 0 to n-1, so every index is in range; with chars "0123456789" a
            // draw of 7 appends '7'.
            stringBuilder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return stringBuilder.toString();
    }

    @Override
    public void initView() {

    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        this.inflateLayout("ppa_user_register_quick_view");
        this.setTitle(ResourceUtil.getString(context, "ppa_user_title_register_quick"));

        this.passwordInput = this.findViewByName("et_password");
        this.accountView = this.findViewByName("et_account");
        this.refreshAccountView = this.findViewByName("tv_refresh_account");
        this.backToLoginView = this.findViewByName("back_to_login");
        LinearLayout linearLayout = this.findViewByName("ll_back_to_login");
        this.enterButton = this.findViewByName("btn_enter");
        TextViewWithLine phoneRegisterTextView = this.findViewByName("tv_phone_register");
        this.agreeCheckBox = this.findViewByName("cb_select");
        TextViewWithLine serviceDetailTextView = this.findViewByName("tv_service_detail");
        this.eyeCheckBox = this.findViewByName("cb_eye");
        this.protocolTips = this.findViewByName("protocol_tips");
        TextViewWithLine privateTextView = this.findViewByName("tv_private");
        this.refreshAccountView.setText(ResourceUtil.getString(this.context, "ppa_user_register_refresh_account"));
        this.backToLoginView.setOnClickListener(this);
        this.refreshAccountView.setOnClickListener(this);
        this.enterButton.setOnClickListener(this);
        phoneRegisterTextView.setOnClickListener(this);
        serviceDetailTextView.setOnClickListener(this);
        this.agreeCheckBox.setOnClickListener(this);
        privateTextView.setOnClickListener(this);
        // Starts in plain text to match the eye box, which fillRandomAccount checks.
        this.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        this.eyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Reads the box itself instead of the checked argument; both hold the new state
                // here.
                if (eyeCheckBox.isChecked()) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // The account is generated when the view is built and again by the refresh link; initView
        // leaves it untouched.
        this.fillRandomAccount();
    }

    /**
     * 显示截屏提示对话框
     */
    public final void showCutScreenDialog() {
        String title = ResourceUtil.getString(context, "ppa_user_register_cutscreen_title");
        String message = ResourceUtil.getString(context, "ppa_user_register_cutscreen_content");
        // The dialog's two buttons are the only way this page closes after a successful quick
        // login.
        CommonDialog commonDialog = new CommonDialog(context, title, message);
        commonDialog.setLeftButtonText(ResourceUtil.getString(context, "ppa_user_register_cutscreen_btn1"));
        commonDialog.setRightButtonText(ResourceUtil.getString(context, "ppa_user_register_cutscreen_btn2"));
        commonDialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                // The UserActivity is handed to ScreenShotUtil.cutScreen before finish closes it,
                // then the real-name check runs on the game activity.
                ScreenShotUtil.cutScreen((UserActivity) context);
                ((Activity) context).finish();
                RealNameDialog.checkRealName(SdkCore.get().getGameActivity());
            }
        });
        commonDialog.setOnRightCliListener(new DialogInterface.OnClickListener() {

            // The right button skips the capture but closes the activity and runs the same
            // real-name check.
            public void onClick(DialogInterface dialogInterface, int i) {
                ((Activity) context).finish();
                RealNameDialog.checkRealName(SdkCore.get().getGameActivity());
            }
        });
        commonDialog.show();
    }

    /**
     * 填充随机账号密码
     */
    public void fillRandomAccount() {
        // Both fields are cleared before refilling, and the eye box is checked so the new password
        // is readable.
        this.passwordInput.setText("");
        this.accountView.setText("");
        this.eyeCheckBox.setChecked(true);
        String randomString = this.randomString("abcdefghijklmnopqrstuvwxyz", 2);
        // The account has 7 characters: 2 lowercase letters, then 5 from lowercase letters and
        // digits 1 to 9. For example "ab" + "c3d9e" gives "abc3d9e". It never holds a comma or a
        // 0.
        this.accountView.setText(randomString + this.randomString("abcdefghijklmnopqrstuvwxyz123456789", 5));
        // The password has 8 digits, such as "40718253"; submission goes ahead only if
        // Utils.checkPassword accepts it.
        this.passwordInput.setText(this.randomString("0123456789", 8));
    }

    /**
     * 提交快速注册
     */
    public void submitQuickRegister() {
        // Here the protocol check comes before the device check, the reverse of the phone page's
        // order.
        if (!this.agreeCheckBox.isChecked()) {
            this.protocolTips.setVisibility(View.VISIBLE);
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_reg_phone_error_tips"));
            return;
        }

        if (!Utils.isAllowRegister(this.context)) {
            SdkCore.get().showToast(ResourceUtil.getString(this.context, "ppa_user_toast_warn_use_emulator_register"));
            return;
        }

        String passwordStr = this.passwordInput.getText().toString();
        final String accountStr = this.accountView.getText().toString();
        // When the password check fails, no request is sent and the refresh link is not shown.
        if (Utils.checkPassword(context, passwordStr)) {
            Map<String, Object> params = UserRegisterRequestInfo.buildParames(context, accountStr, passwordStr);
            // Split back in onSucceed at the first comma; generated accounts hold no comma, so the
            // split gives the account and the password.
            final String credentials = accountStr + "," + passwordStr;
            RequestHelper.createRequest((Activity) this.context, params, credentials, new HttpListener() {

                public void onFailed(int errCode, String msg) {
                    LogUtil.dwithLine("quick login fail");
                    // On a failed request the temporary account is cleared and the refresh link is
                    // shown. A tap on that link generates a new account and password.
                    AccountManager.get().setTempAccount("");
                    RegisterQuickView.this.refreshAccountView.setVisibility(View.VISIBLE);
                    SdkCore.get().showToast(ResourceUtil.getString(RegisterQuickView.this.context, "ppa_user_toast_request_fail"));
                }

                public void onSucceed(int code, String accountInfo, String response) {
                    JSONObject object = JSON.parseObject(response);
                    // A ret of 0 means success; any other value logs the raw response and shows
                    // the server's msg.
                    int ret = object.getInteger("ret");
                    if (ret == 0) {
                        JSONObject data = object.getJSONObject("data");
                        data.getString("user_id");
                        MutilSdk.get().registerReport("wechat");
                        String[] split = accountInfo.split(",", 2);
                        // Fewer than two parts shows an exception toast and skips the login.
                        if (split.length != 2) {
                            SdkCore.get().showToast(ResourceUtil.getString(RegisterQuickView.this.context, "ppa_user_toast_warn_register_login_exception"));
                            return;
                        }
                        LoginManager.get().doLogin((Activity) RegisterQuickView.this.context, split[0], split[1], new LoginManager.LoginListener() {

                            public void onComplete(boolean success) {
                                // On success the capture dialog opens instead of closing the page;
                                // a failed login leaves the page as it is.
                                if (success) {
                                    RegisterQuickView.this.showCutScreenDialog();
                                }
                            }
                        });
                        return;
                    }
                    LogUtil.d(response);
                    SdkCore.get().showToast(object.getString("msg"));
                }
            });
        }
    }


    @Override
    public DialogPage getPage() {
        return DialogPage.RegisterQuickView;
    }

    @Override
    public void onClick(View view) {
        // Repeated taps inside the fast-click window are dropped, so one tap cannot register
        // twice.
        if (this.isFastClick()) {
            return;
        }
        int id = view.getId();
        // This id ends the click here with no action.
        if (id == getIdByName("ll_back_to_login")) {
            return;
        }
        if (id == getIdByName("tv_refresh_account")) {
            // Replaces both fields with a new random pair and shows the password.
            this.fillRandomAccount();
        } else if (id == getIdByName("btn_enter")) {
            this.submitQuickRegister();
        } else if (id == getIdByName("tv_phone_register")) {
            ((UserActivity) context).showView(DialogPage.RegisterPhoneView, null);
        } else if (id == getIdByName("tv_service_detail")) {
            // 用户协议
            Intent intent = UserWebViewActivity.createIntent(context, "file:///android_asset/protocol.html", ResourceUtil.getString(context, "ppa_user_protocol_title"));
            context.startActivity(intent);
        } else if (id == getIdByName("back_to_login")) {
            ((UserActivity) context).showView(DialogPage.LoginView, null);
        } else if (id == getIdByName("cb_select")) {
            // The tip follows the box state after the click: hidden when checked, shown when
            // unchecked; submitQuickRegister also shows it when refusing.
            if (agreeCheckBox.isChecked()) {
                protocolTips.setVisibility(View.INVISIBLE);
            } else {
                protocolTips.setVisibility(View.VISIBLE);
            }
        } else if (id == getIdByName("tv_private")) {
            Utils.openPrivatActivity(context);
        }
    }
}
