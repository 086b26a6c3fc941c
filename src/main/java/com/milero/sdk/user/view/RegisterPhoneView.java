/*
 * Phone-number registration page shown inside UserActivity: the user asks for an SMS verify code,
 * fills in phone, code and password, ticks the protocol box and submits. getVerifyCode sets
 * codeVerified when the code request succeeds, and submitRegister sends nothing until that flag is
 * true and the box is ticked. A successful registration response starts an automatic login with
 * the same phone and password, then runs the real-name check on the game activity and closes
 * UserActivity. initView clears the flag and inputs, onRelease stops the code countdown, and
 * onClick routes each tap after a fast-click guard.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.manager.VerifyCode;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.UserRegisterRequestInfo;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.user.UserWebViewActivity;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.TextViewWithLine;
import com.yp.mutil.MutilSdk;

import java.util.Map;

/**
 * desc   : 手机注册界面
 */

public class RegisterPhoneView extends UserBaseView implements View.OnClickListener {


    public EditText phoneInput;
    public EditText verifyCodeInput;
    public EditText passwordInput;
    public Button registerButton;
    public Button findAccountButton;
    public TextView backToLoginView;
    public TextView protocolTips;

    /**
     * Drives the code request and countdown on the button held in findAccountButton; it is created
     * in initAttributes, so it is null before that runs.
     */
    public VerifyCode verifyCode;
    public CheckBox agreeCheckBox;
    public String phoneCache = "";
    /**
     * Set to true only by a successful code request and cleared by initView; submitRegister
     * refuses to submit while it is false.
     */
    public boolean codeVerified = false;

    public RegisterPhoneView(Context context) {
        super(context);
    }

    public RegisterPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterPhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {

        // The device check runs before the phone is read, so no code request leaves a device that
        // Utils rejects.
        if (!Utils.isAllowRegister(context)) {
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_toast_warn_emulator_sendcode"));
            return;
        }

        String phone = phoneInput.getText().toString();
        // The listener only handles success, where it saves the phone to preferences and opens the
        // gate for submitRegister; the phone is not validated here before the request.
        verifyCode.getVerifyCode(phone, phone, "register", new VerifyCode.VerifyCodeListener() {
            @Override
            public void onSuccess() {
                SharePrefUtil.putPhone(phone);
                codeVerified = true;
            }
        });
    }

    @Override
    public void initView() {
        // Resets the page to its first state: no code sent, empty phone and code, verify button
        // back to state 0.
        codeVerified = false;
        phoneCache = "";
        phoneInput.setText("");
        verifyCodeInput.setText("");
        // Needs verifyCode, so initAttributes must already have run.
        verifyCode.setVerifyButtonState(0);
    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        // Must run before the findViewByName calls, which look up ids in the inflated layout.
        inflateLayout("ppa_user_register_phone_view");

        setTitle(ResourceUtil.getString(context, "ppa_user_title_register_phone"));
        phoneInput = findViewByName("et_phone");
        verifyCodeInput = findViewByName("et_verifyvode");
        passwordInput = findViewByName("et_passwd");
        registerButton = findViewByName("btn_register");

        TextViewWithLine quickRegisterTextView = findViewByName("tv_quick_register");
        findAccountButton = findViewByName("btn_find_account_pas");
        // INVISIBLE keeps the link's space in the layout, and the click listener is still attached
        // below.
        if (!Utils.isQuickRegisterValid()) {
            quickRegisterTextView.setVisibility(INVISIBLE);
        }
        agreeCheckBox = findViewByName("cb_select");
        backToLoginView = findViewByName("back_to_login");
        TextViewWithLine privateTextView = findViewByName("tv_private");
        protocolTips = findViewByName("protocol_tips");

        backToLoginView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        findAccountButton.setOnClickListener(this);
        quickRegisterTextView.setOnClickListener(this);
        agreeCheckBox.setOnClickListener(this);
        privateTextView.setOnClickListener(this);
        TextViewWithLine serviceDetailTextView = findViewByName("tv_service_detail");
        serviceDetailTextView.setOnClickListener(this);

        // Built last, after findAccountButton is found; that button both triggers getVerifyCode in
        // onClick and is the button VerifyCode styles with the named background.
        verifyCode = new VerifyCode(this.context, findAccountButton, "ppa_verifycode_btn_bg");
    }

    /**
     * 释放资源
     */
    @Override
    public void onRelease() {
        super.onRelease();
        // Stops the countdown so it does not keep running once the page is released.
        verifyCode.delCountTime();
    }


    public final void submitRegister() {
        // Checks run in this order: device, protocol box, code sent, then field contents; the
        // first failure shows its toast and stops.
        if (!Utils.isAllowRegister(context)) {
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_toast_warn_use_emulator_register"));
            return;
        }

        if (!agreeCheckBox.isChecked()) {
            protocolTips.setVisibility(View.VISIBLE);
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_reg_phone_error_tips"));
            return;
        }

        if (codeVerified) {
            // The checks short-circuit left to right, so an invalid phone stops before the
            // password and code are examined.
            if (Utils.checkPhone(context, phoneInput.getText().toString()) && Utils.checkPassword(context, passwordInput.getText().toString()) && Utils.checkVerifyCode(context, verifyCodeInput.getText().toString())) {
                String phone = phoneInput.getText().toString();
                String password = passwordInput.getText().toString();
                String code = verifyCodeInput.getText().toString();
                Map<String, Object> params = UserRegisterRequestInfo.buildPhoneParames(context, phone, password, code);
                // Sent as "phone,password" and handed back as accountInfo for the automatic login.
                // For example, "13900000000,abc123" splits into two parts at the first comma, so a
                // password may contain commas too.
                String credentials = phone + "," + password;

                // The context must be the hosting Activity; credentials go with the request and
                // come back as accountInfo in onSucceed.
                RequestHelper.createRequest((Activity) context, params, credentials, new HttpListener() {
                    @Override
                    public void onFailed(int code, String message) {
                        SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_toast_request_fail"));
                    }

                    @Override
                    public void onSucceed(int code, String accountInfo, String response) {
                        JSONObject object = JSON.parseObject(response);
                        int ret = object.getInteger("ret");
                        // A ret of 0 means success; any other value shows the server's msg text.
                        if (ret == 0) {
                            JSONObject data = object.getJSONObject("data");
                            data.getString("user_id");
                            // The countdown stops only after a successful registration; a failed
                            // one leaves it running.
                            verifyCode.delCountTime();

                            MutilSdk.get().registerReport("wechat");
                            String[] account = accountInfo.split(",", 2);
                            // Fewer than two parts means accountInfo held no comma, so an
                            // exception toast is shown instead of logging in.
                            if (account.length != 2) {
                                SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_toast_warn_register_login_exception"));
                            } else {
                                LoginManager.get().doLogin((Activity) context, account[0], account[1], new LoginManager.LoginListener() {
                                    @Override
                                    public void onComplete(boolean isOK) {
                                        // When the login fails nothing more happens here and the
                                        // page stays open.
                                        if (isOK) {
                                            RealNameDialog.checkRealName(SdkCore.get().getGameActivity());
                                            ((UserActivity) context).closeActivity();
                                        }
                                    }
                                });
                            }
                        } else {
                            SdkCore.get().showToast(object.getString("msg"));
                        }
                    }
                });
            }
        } else {
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_toast_warn_sms_code"));
        }
    }


    @Override
    public DialogPage getPage() {
        return DialogPage.RegisterPhoneView;
    }

    @Override
    public void onClick(View v) {
        // Repeated taps inside the fast-click window are dropped, so one tap cannot submit twice.
        if (isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == getIdByName("btn_register")) {
            submitRegister();
        } else if (id == getIdByName("btn_find_account_pas")) {
            getVerifyCode();
        } else if (id != getIdByName("ll_back_to_login")) {
            if (id == getIdByName("tv_quick_register")) {
                ((UserActivity) context).showView(DialogPage.RegisterQuickView, null);
            } else if (id == getIdByName("back_to_login")) {
                ((UserActivity) context).showView(DialogPage.LoginView, null);
            } else if (id == getIdByName("tv_service_detail")) {
                // Opens the bundled asset protocol page in UserWebViewActivity with the protocol
                // title.
                Intent intent = UserWebViewActivity.createIntent(context, "file:///android_asset/protocol.html", ResourceUtil.getString(context, "ppa_user_protocol_title"));
                context.startActivity(intent);

            } else if (id == getIdByName("cb_select")) {
                // The tip follows the box state after the click: hidden when checked, shown when
                // unchecked.
                if (agreeCheckBox.isChecked()) {
                    protocolTips.setVisibility(View.INVISIBLE);
                } else {
                    protocolTips.setVisibility(View.VISIBLE);
                }
            } else {
                if (id == getIdByName("tv_private")) {
                    Utils.openPrivatActivity(context);
                }
            }
        }
    }
}
