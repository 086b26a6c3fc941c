/*
 * Real-name verification page: the user enters name, ID card number and phone, which are validated
 * and then posted as an "id_auth_v2" request. The request also carries the app id, user id, device
 * unique id and package name. The map is signed before the sign field is added, so the signature
 * covers every other field. On ret 0 the current user is marked verified, SdkCore.checkFangcenmi
 * runs, and the phone is saved to shared preferences; other ret values and network failures show
 * toasts. The close icon ends the hosting UserActivity.
 */
package com.milero.sdk.user.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealnameView extends UserBaseView{

    public EditText idCardInput;
    public EditText realNameInput;
    public EditText phoneInput;
    public Button submitButton;
    public ImageView closeButton;

    public RealnameView(Context context) {
        super(context);

    }

    public RealnameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RealnameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Nothing needs resetting here; all wiring happens in initAttributes.
     */
    @Override
    public void initView() {

    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        inflateLayout("ppa_user_realname");
        idCardInput = findViewByName("et_idcard");
        realNameInput = findViewByName("et_realname");
        phoneInput = findViewByName("et_realphone");
        submitButton = findViewByName("btn_confirm");
        closeButton = findViewByName("iv_close");

        // Returning "" from an InputFilter drops the inserted text, while returning source keeps
        // it unchanged. The length test reads the field's current text: with five characters
        // present, one more ideograph is accepted, giving six, and every later insertion is
        // rejected.
        InputFilter filter = new InputFilter(){

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                //姓名已超过5个字符时不再接受输入
                if(realNameInput.getText().length() > 5){
                    return "";
                }
                //只允许中文字符
                Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]+");
                Matcher matcher = pattern.matcher(source.toString());
                if(!matcher.matches()){
                    return "";
                }
                return source;
            }

        };
        // setFilters replaces any filters already set on this field with this single one.
        realNameInput.setFilters(new InputFilter[] {filter});
        //提交
        submitButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (isFastClick()) {
                    return;
                }
                String idCard = idCardInput.getText().toString();
                String name = realNameInput.getText().toString();
                final String phone = phoneInput.getText().toString();
                // Validation runs name, ID card, then phone; the first failing check returns and
                // nothing is sent.
                if(!Utils.checkRealName(RealnameView.this.context,name)){
                    return;
                }
                if(!Utils.checkIdCardNum(RealnameView.this.context,idCard)){
                    return;
                }
                if(!Utils.checkPhone(RealnameView.this.context,phone)){
                    return;
                }

                Map<String,Object> realnameMap = new HashMap<String, Object>();
                // is_idauth goes out as 0, and time is the current epoch time in whole seconds.
                realnameMap.put("apitype", "id_auth_v2");
                realnameMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
                realnameMap.put("user_id", AccountManager.get().getUid());
                realnameMap.put("is_idauth", 0);
                realnameMap.put("id_number", idCard);
                realnameMap.put("real_name", name);
                realnameMap.put("unique_id", DeviceUtil.getUniqueID());
                realnameMap.put("pkg_name", Utils.getPackageName(RealnameView.this.context));
                realnameMap.put("time", System.currentTimeMillis()/1000);
                // The sign is computed over the map before "sign" is put into it, so it covers
                // every field above; a field added after this line would be missing from the
                // signature.
                String sign = CommonRequestInfo.createSign(realnameMap);
                realnameMap.put("sign", sign);
                RequestHelper.createRequest(null,
                        realnameMap, "",
                        new HttpListener() {
                            @Override
                            public void onSucceed(int what, String tag, String response) {
                                JSONObject obj = JSON.parseObject(response);
                                // Success sets the cached user's is_idauth to 1 before
                                // checkFangcenmi runs and the phone is stored; this page does not
                                // close itself here.
                                if (obj.getInteger("ret")==0) {
                                    AccountManager.get().getUser().setIs_idauth(1);
                                    SdkCore.get().checkFangcenmi();
                                    SharePrefUtil.putPhone(phone);
                                } else {
                                    String msg = obj.getString("msg");
                                    // Server rejections are logged, and the server's msg is shown
                                    // to the user as is.
                                    LogUtil.d("实名验证失败:" + msg);
                                    SdkCore.get().showToast(msg);
                                }
                            }

                            @Override
                            public void onFailed(int code, String errorMsg) {
                                // Failures are logged, and the user sees the same message as in the
                                // real-name dialog.
                                LogUtil.d("实名验证失败,请求异常");
                                SdkCore.get().showToast(ResourceUtil.getString(RealnameView.this.context, "ppa_user_auth_err_tips"));
                            }
                        });
            }
        });
        // Closing ends the whole hosting UserActivity, not just this page.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity) RealnameView.this.context).closeActivity();
            }
        });

    }

    @Override
    public DialogPage getPage() {
        return DialogPage.RealNameView;
    }
}
