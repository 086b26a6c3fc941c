/*
 * Password reset page of the user dialog: the account field also serves as the phone number that
 * receives an SMS code, and a new password is sent together with that code. Clicking the code
 * button asks VerifyCode for a code tagged "reset_passwd", and its success callback sets codeSent.
 * Submit needs codeSent before it validates phone, password and code and posts the request.
 * initView clears that flag and the code field, so a code requested on an earlier visit does not
 * unlock submit. On success the countdown is stopped, and the user is either logged out (when a
 * role is present) or sent back to the login page.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.manager.VerifyCode;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.UserFindPasswdRequestInfo;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

/**
 * 找回密码界面
 */
public class FindPasswordView extends UserBaseView implements
        View.OnClickListener {

    public EditText accountInput;
    public EditText passwordInput;
    public EditText verifyCodeInput;
    public Button enterButton;
    public Button findAccountButton;
    public TextView backToLoginText;
    /**
     * Built in initAttributes around findAccountButton, the same button whose click requests a
     * code; onRelease and a successful reset both call delCountTime on it.
     */
    public VerifyCode verifyCodeHelper;

    public String pendingAccount = "";
    /**
     * Set only by a successful code request; submit refuses to run while it is false, and initView
     * puts it back to false.
     */
    public boolean codeSent = false;

    public FindPasswordView(Context context) {
        super(context);
    }
    
    public FindPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindPasswordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void getVerifyCode() {
        final String phone = accountInput.getText().toString();
        // The account text is passed as both of the first two arguments; its phone format is not
        // checked here, only later in submit.
        verifyCodeHelper.getVerifyCode(phone,phone,"reset_passwd",new VerifyCode.VerifyCodeListener() {
            @Override
            public void onSuccess() {
                // Only the success path flips the flag, so a failed code request leaves submit
                // blocked at its first check.
                codeSent = true;
            }
        });
    }

    @Override
    public void initView() {
        // Clearing codeSent and the code field together means a fresh code must be requested
        // before submit passes its first check again.
        codeSent = false;
        pendingAccount = "";
        verifyCodeInput.setText("");
        verifyCodeHelper.setVerifyButtonState(0);
    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        inflateLayout("ppa_user_findpassword_view");
        setTitle(ResourceUtil.getString(context,
                "ppa_user_title_findpassword"));

        accountInput = findViewByName("et_account");
        passwordInput = findViewByName("et_password");

        verifyCodeInput = findViewByName("et_verifyvode");
        findAccountButton = findViewByName("btn_find_account_pas");
        enterButton = findViewByName("btn_enter");
        backToLoginText = findViewByName("back_to_login");
        enterButton.setOnClickListener(this);
        findAccountButton.setOnClickListener(this);
        backToLoginText.setOnClickListener(this);

        // Created last because it needs findAccountButton; initView and onRelease both use this
        // helper, so they depend on initAttributes having run first.
        verifyCodeHelper = new VerifyCode(this.context, findAccountButton,"ppa_verifycode_btn_bg");
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Stops any running countdown after the base class has done its own release work.
        verifyCodeHelper.delCountTime();
    }

    public final void submit() {
        // Checks run in this order: code requested, phone format, password, code format; each
        // Utils check returning false stops the chain. Example: a valid phone and password with no
        // earlier code request shows the SMS warning toast and sends nothing.
        if (!codeSent) {
            SdkCore.get().showToast(ResourceUtil.getString(context,"ppa_user_toast_warn_sms_code"));
            return;
        }
        if (Utils.checkPhone(context, accountInput.getText().toString())) {
            if (Utils.checkPassword(context, passwordInput.getText().toString())) {
                if (Utils.checkVerifyCode(context, verifyCodeInput.getText().toString())) {
                    String account = accountInput.getText().toString();
                    String verifyCode = verifyCodeInput.getText().toString();
                    String passwd = passwordInput.getText().toString();
                    // Parameters come from account, new password and code; the cast below requires
                    // the hosting context to be an Activity.
                    Map<String, Object> params = UserFindPasswdRequestInfo.buildParames(context, account, passwd, verifyCode);
                    RequestHelper.createRequest((Activity) context, params, "",
                            new HttpListener() {
                                @Override
                                public void onSucceed(int what, String tag,
                                                      String response) {
                                    JSONObject obj = JSON.parseObject(response);
                                    // A ret of 0 is success; any other value shows the server's
                                    // own msg text as the toast.
                                    if (obj.getInteger("ret") == 0) {
                                        SdkCore.get().showToast(ResourceUtil.getString(context,"ppa_user_pwd_set_sucess"));

                                        UserActivity ua = (UserActivity) context;
                                        verifyCodeHelper.delCountTime();
                                        // When a role is present the reset ends the session
                                        // through SdkCore.logout; otherwise the same UserActivity
                                        // switches to the login page.
                                        if(SdkCore.get().getRole() != null){
                                            SdkCore.get().logout();
                                        }else{
                                            ua.showView(DialogPage.LoginView, "");
                                        }

                                    } else {
                                        String msg = obj.getString("msg");
                                        SdkCore.get().showToast(msg);
                                    }
                                }

                                @Override
                                public void onFailed(int code, String errorMsg) {
                                    // Transport failures show one generic toast; codeSent stays
                                    // true, so the user can retry without requesting a new code.
                                    SdkCore.get().showToast(ResourceUtil.getString(context,"ppa_user_toast_request_fail"));
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps are dropped before any dispatch happens.
        if (isFastClick())
            return;
        int id = v.getId();
        // Ids are resolved from resource names at click time and compared with the clicked view's
        // id.
        if (id == getIdByName("btn_enter")) {
            submit();
        } else if (id == getIdByName("btn_find_account_pas")) {
            getVerifyCode();

        } else if (id == getIdByName("back_to_login")) {
            ((UserActivity) context).showView(DialogPage.LoginView, null);

        }
    }

    @Override
    public DialogPage getPage() {
        return DialogPage.FindPasswordView;
    }

}
