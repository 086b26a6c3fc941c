/*
 * Submits the user's real name and ID number for identity checking. The confirm button uses a
 * debounced click listener. On a click, it validates both fields, builds and signs the request
 * parameters, and sends them. On ret 0 it marks the in-memory user as verified and closes the
 * window. Any other ret shows the server's "msg". A network failure shows a fixed failure string.
 * No verification code is involved, so onDismissed has nothing to clean up.
 */
package com.milero.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DebouncedClickListener;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class RealNameWindow extends BaseFloatWindow{
    public EditText realNameEdit;
    public EditText idCardEdit;

    public RealNameWindow(Context context) {
        super(context, "ppa_floatwindow_select_person_realname");
        initViews();
    }

    public final void initViews(){
        realNameEdit = this.findView("et_realname");
        idCardEdit = this.findView("et_idcard");
        Button confirmButton = this.findView("btn_confirm");
        // Debounced so that quick repeat taps do not send several requests.
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                String id_number = idCardEdit.getText().toString();
                String real_name = realNameEdit.getText().toString();
                // The name is checked before the ID number, and a failed name check skips the ID
                // check.
                if (Utils.checkRealName(context, real_name) && Utils.checkIdCardNum(context, id_number)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("apitype", "id_auth_v2");
                    params.put("app_id", SdkCore.get().getAppInfo().getAppId());
                    params.put("user_id", AccountManager.get().getUid());
                    params.put("id_number", id_number);
                    // Always sent as 0 here; the user's flag changes only after a successful
                    // reply.
                    params.put("is_idauth", 0);
                    params.put("real_name", real_name);
                    params.put("unique_id", DeviceUtil.getUniqueID());
                    params.put("pkg_name", Utils.getPackageName(context));
                    // The time is in whole seconds, for example 12,345,678 ms becomes 12,345.
                    params.put("time", System.currentTimeMillis()/1000);
                    // The sign is computed over every entry added above, so it must be added last;
                    // a parameter added after it would not be covered.
                    String sign = CommonRequestInfo.createSign(params);
                    params.put("sign", sign);
                    RequestHelper.createRequest((Activity) context, params, "", new HttpListener() {
                        @Override
                        public void onFailed(int requestCode, String responseString) {
                            SdkCore.get().showToast( ResourceUtil.getString(context, "ppa_floatview_auth_fail"));
                        }

                        @Override
                        public void onSucceed(int requestCode, String url, String responseString) {

                            JSONObject obj = JSON.parseObject(responseString);
                            int ret = obj.getInteger("ret");
                            // Only ret 0 counts as success; the "msg" text is shown unchanged for
                            // every other value.
                            if (ret == 0) {
                                SdkCore.get().showToast( ResourceUtil.getString(context,"ppa_floatview_auth_success") );
                                AccountManager.get().getUser().setIs_idauth(1);
                                dismiss();
                            }else{
                                SdkCore.get().showToast( obj.getString("msg") );
                            }

                        }
                    });

                }
            }
        });
    }

    /**
     * Left empty because this window starts no countdown or other work that must be stopped.
     */
    @Override
    public void onDismissed() {

    }
}
