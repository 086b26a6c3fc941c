/*
 * Resets the account password through a code sent to the phone already bound to the user.
 * initViews reads that phone from the current user and shows it masked, so the user cannot edit
 * it. requestCode sends a "reset_passwd" code to that phone and sets codeSent when the request
 * succeeds. submitReset requires codeSent, checks the phone, password and code, saves the phone to
 * preferences and sends the reset request. On ret 0 it closes the window.
 */
package com.milero.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.VerifyCode;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.UserFindPasswdRequestInfo;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

public class ResetPasswordWindow extends BaseFloatWindow{
    /**
     * Replaced in initViews by the user's stored phone, which may itself be null or empty if no
     * phone is bound.
     */
    public String phone = "";
    public EditText passwordEdit;
    public EditText codeEdit;
    public VerifyCode verifyCode;
    public boolean codeSent = false;
    public ResetPasswordWindow(Context context) {
        super(context, "ppa_floatwindow_select_person_password");
        initViews();
    }

    public final void initViews(){
        TextView phoneText = this.findView("phone");
        passwordEdit = this.findView("et_password");
        codeEdit = this.findView("et_verifyvode");
        Button codeButton = this.findView("codebutton");
        Button submitButton = this.findView("btn_enter");
        // Needs a logged-in user; the stored phone is used as is, both for display and for every
        // request.
        phone = AccountManager.get().getUser().getUser_phone();
        phoneText.setText(Utils.maskPhoneNum(phone));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        verifyCode = new VerifyCode(context, codeButton, "ppa_verifycode_btn_bg");
        verifyCode.setVerifyButtonState(0);
    }

    public final void requestCode() {
        // The fixed phone is passed both as the account name and as the number, unlike
        // BindPhoneWindow, which passes the user name.
        verifyCode.getVerifyCode(phone, phone, "reset_passwd", new VerifyCode.VerifyCodeListener() {
            @Override
            public void onSuccess() {
                codeSent = true;
            }
        });
    }

    public final void submitReset() {
        if(!codeSent){
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_floatvie_no_send_verify_code"));
            return ;
        }

        // An unusable stored phone fails here on every click, even after a code was sent.
        if (Utils.checkPhone(context, phone) && Utils.checkPassword(context, passwordEdit.getText().toString() )
                 && Utils.checkVerifyCode(context, codeEdit.getText().toString() )){

            final String code =  codeEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            Map<String, Object> params = UserFindPasswdRequestInfo.buildParames(context, phone, password, code);
            // Saved before the request, so the phone is stored even if the reset fails.
            SharePrefUtil.putPhone(phone);
            RequestHelper.createRequest((Activity) context, params, "", new HttpListener() {
                @Override
                public void onFailed(int requestCode, String responseString) {
                    SdkCore.get().showToast( ResourceUtil.getString(context, "ppa_floatview_request_fail"));
                }

                @Override
                public void onSucceed(int requestCode, String url, String responseString) {
                    JSONObject obj = JSON.parseObject(responseString);
                    int ret = obj.getInteger("ret");
                    if (ret == 0) {
                        SdkCore.get().showToast( ResourceUtil.getString(context, "ppa_floatvie_pwd_success"));
                        // Triggers onDismissed, which clears the code countdown.
                        dismiss();
                    } else {
                        String msg = obj.getString("msg");
                        SdkCore.get().showToast( msg );
                    }
                }
            });
        }
    }

    /**
     * Runs on every dismissal, whether after success or from the close button, and cancels the
     * countdown.
     */
    @Override
    public void onDismissed() {
        verifyCode.delCountTime();
    }
}
