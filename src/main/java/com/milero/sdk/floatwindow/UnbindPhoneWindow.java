/*
 * Removes the phone binding from the current account using a verification code. The user types the
 * phone, and requestCode sends an "unbind_phone" code to it, passing the phone as both the account
 * name and the number. submitUnbind needs codeSent, checks the phone and code, and sends the
 * request under the user's name. On ret 0 it clears the in-memory user's bound flag and phone,
 * then dismisses, which stops the countdown. Unlike the bind flow, it never saves the typed phone
 * to preferences.
 */
package com.milero.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.VerifyCode;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.UserUnbindRequestInfo;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

public class UnbindPhoneWindow extends BaseFloatWindow{
    public EditText phoneEdit;
    public EditText codeEdit;
    public VerifyCode verifyCode;
    /**
     * Becomes true after any successful code request and stays true, even if the phone field is
     * edited afterwards.
     */
    public boolean codeSent = false;

    public UnbindPhoneWindow(Context context) {
        super(context, "ppa_floatwindow_select_person_unbind");
        initViews();
    }

    public final void initViews(){
        phoneEdit = this.findView("et_phone");
        codeEdit = this.findView("et_verifyvode");
        Button codeButton = this.findView("codebutton");
        Button submitButton = this.findView("btn_enter");
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUnbind();
            }
        });
        verifyCode = new VerifyCode(context, codeButton, "ppa_verifycode_btn_bg");
        verifyCode.setVerifyButtonState(0);
    }

    public final void requestCode() {
        // The current text in the field is sent without checking it first here; only submitUnbind
        // runs checkPhone.
        String phoneNum = phoneEdit.getText().toString();
        verifyCode.getVerifyCode(phoneNum, phoneNum, "unbind_phone", new VerifyCode.VerifyCodeListener() {
            @Override
            public void onSuccess() {
                codeSent = true;
            }
        });
    }

    public final void submitUnbind() {
        // Uses its own warning string for a missing code, not the one used by the bind and reset
        // windows.
        if(!codeSent){
            SdkCore.get().showToast( ResourceUtil.getString(context, "ppa_floatview_warn_no_send_code"));
            return;
        }
        final String phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        // The phone is checked first, and an invalid phone skips the code check.
        if (Utils.checkPhone(context, phone) && Utils.checkVerifyCode(context, code)) {
                UserInfo user = AccountManager.get().getUser();
                // The account is named by the user name, while the code request named it by the
                // phone.
                Map<String, Object> params = UserUnbindRequestInfo.buildParames(context, user.getUser_name(), phone, code);
                RequestHelper.createRequest((Activity) context, params, "", new HttpListener() {
                    @Override
                    public void onFailed(int requestCode, String responseString) {
                        SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_floatview_request_fail"));
                    }

                    @Override
                    public void onSucceed(int requestCode, String url, String responseString) {
                        JSONObject obj = JSON.parseObject(responseString);
                        // The reply must include an integer "ret"; unboxing a missing value would
                        // throw.
                        int ret = obj.getInteger("ret");
                        if (ret == 0) {
                            SdkCore.get().showToast( ResourceUtil.getString(context,"ppa_floatview_unbing_success") );
                            // Clears only the in-memory user with flag 0 and an empty phone;
                            // nothing here writes them to storage.
                            AccountManager.get().getUser().setIs_bindphone(0);
                            AccountManager.get().getUser().setUser_phone("");
                            UnbindPhoneWindow.this.dismiss();
                        } else {
                            String msg = obj.getString("msg");
                            SdkCore.get().showToast( msg );
                        }
                    }
                });
        }
    }

    /**
     * Cancels the countdown on every dismissal, so a later window starts with its own fresh
     * countdown.
     */
    @Override
    public void onDismissed() {
        verifyCode.delCountTime();
    }
}
