/*
 * Binds a phone number to the current account using a verification code. requestCode asks
 * VerifyCode to send a "bind_phone" code for the current user's name and the typed phone. When
 * that succeeds, it stores the phone and sets codeSent. submitBind refuses to run until codeSent
 * is true, then checks the phone and code and sends the bind request. On ret 0 it marks the
 * in-memory user as bound with the phone from the response. Dismissing the window, including after
 * a successful bind, stops the code countdown through onDismissed.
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
import com.milero.sdk.param.UserBindRequestInfo;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;

import java.util.Map;

public class BindPhoneWindow extends BaseFloatWindow{
    public EditText phoneEdit;
    public EditText codeEdit;
    public VerifyCode verifyCode;
    /**
     * Set only by a successful code request and never cleared while the window exists.
     */
    public boolean codeSent = false;

    /**
     * By the time initViews runs, the superclass has already shown the popup.
     */
    public BindPhoneWindow(Context context) {
        super(context, "ppa_floatwindow_select_person_bind");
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
                submitBind();
            }
        });
        // The helper takes over the code button and its countdown; onDismissed later calls
        // delCountTime on it.
        verifyCode = new VerifyCode(context, codeButton, "ppa_verifycode_btn_bg" );
        verifyCode.setVerifyButtonState(0);
    }

    public final void requestCode() {
        // Needs a logged-in user, because getUser_name is called on the result without a null
        // check.
        UserInfo user = AccountManager.get().getUser();
        verifyCode.getVerifyCode(user.getUser_name(), phoneEdit.getText().toString(), "bind_phone",
                new VerifyCode.VerifyCodeListener() {
                    @Override
                    public void onSuccess() {
                        //保存输入的手机号码
                        SharePrefUtil.putPhone(phoneEdit.getText().toString());
                        codeSent = true;
                    }
                });
    }

    public final void submitBind() {
        // Blocks submitting before any code was sent, with a toast instead of a request.
        if(!codeSent){
            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_floatvie_no_send_verify_code") );
            return ;
        }
        final String phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        // The checks short-circuit, so an invalid phone stops the code check from running.
        if (Utils.checkPhone(context, phone) && Utils.checkVerifyCode(context, code)) {
                UserInfo user = AccountManager.get().getUser();
                Map<String, Object> params = UserBindRequestInfo.buildParames(context, user.getUser_name(), phone, code);
                RequestHelper.createRequest((Activity) context, params, "", new HttpListener() {
                    @Override
                    public void onFailed(int requestCode, String responseString) {
                        SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_floatview_request_fail"));
                    }

                    @Override
                    public void onSucceed(int requestCode, String url, String responseString) {
                        JSONObject obj = JSON.parseObject(responseString);
                        // The response must include an integer "ret"; unboxing a missing value
                        // would throw.
                        int ret = obj.getInteger("ret");
                        if (ret == 0) {
                            SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_floatvie_bind_success") );
                            JSONObject data = obj.getJSONObject("data");
                            // Reads the phone from data.data, so the user's phone is the one the
                            // server sends back and not the text field's value.
                            String phone = data.getString("data");
                            AccountManager.get().getUser().setIs_bindphone(1);
                            AccountManager.get().getUser().setUser_phone(phone);
                            // Dismissing fires onDismissed, which cancels the countdown.
                            BindPhoneWindow.this.dismiss();
                        } else {
                            String msg = obj.getString("msg");
                            SdkCore.get().showToast( msg );
                        }
                    }
                });
        }
    }
    @Override
    public void onDismissed() {
        verifyCode.delCountTime();
    }
}
