/*
 * Collects the pay password and submits a platform-currency order through RequestHelper. The order
 * fields come from the Payinfo given at construction. pay() checks the input, builds the request
 * with OrderRequestInfo.buildRequestInfo and, when the answer's ret is 0, dismisses the dialog and
 * calls PaySuccessListener. Any other ret shows the server's msg and keeps the dialog open for
 * another try; a transport failure shows a fixed toast.
 */
package com.milero.sdk.view.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.dialog.BaseDialog;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.param.OrderRequestInfo;
import com.milero.sdk.util.MD5;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ToastUtil;

import java.util.Map;

/**
 * Asks the pay password and pays the order with platform currency: an "open" order with the
 * platform-currency pay type and user_passwd = md5(password + salt), the hash the server keeps.
 */
public class PayPasswdDialog extends BaseDialog {
    // pay_type of a platform-currency order (5 is Alipay, 6 WeChat).
    public static final int PAY_TYPE_PLATFORM_CURRENCY = 1;

    /**
     * Called only after the server answered ret 0, once the dialog has been dismissed.
     */
    public interface PaySuccessListener {
        void onPaySuccess();
    }

    public Activity mActivity;
    public Payinfo payInfo;
    public PaySuccessListener listener;
    public EditText passwdEdit;

    public PayPasswdDialog(Activity activity, Payinfo payInfo, PaySuccessListener listener) {
        super(activity, ResourceUtil.getStyleId(activity, "ppa_common_dialog"));
        this.mActivity = activity;
        this.payInfo = payInfo;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ppa_pay_passwd_dialog"), null);
        setContentView(view);

        passwdEdit = (EditText) view.findViewById(ResourceUtil.getId(activity, "et_passwd"));
        Button okButton = (Button) view.findViewById(ResourceUtil.getId(activity, "btn_ok"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        Button cancelButton = (Button) view.findViewById(ResourceUtil.getId(activity, "btn_cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void pay() {
        // Trimmed so that input made only of spaces counts as empty and is stopped before any
        // request.
        String passwd = passwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(passwd)) {
            ToastUtil.show(mActivity, getStr("ppa_pay_passwd_empty"));
            return;
        }
        // The password is not sent as typed: it travels as the md5sum of the trimmed text followed
        // by CommonRequestInfo.LOGIN_SESSION_SALT, in the user_passwd position. The last two
        // arguments are passed as 0 and "0".
        Map<String, Object> params = OrderRequestInfo.buildRequestInfo(
                mActivity, payInfo.getAmount(), payInfo.getCpOrderId(), payInfo.getProductName(),
                PAY_TYPE_PLATFORM_CURRENCY, payInfo.getServerId(), payInfo.getServerName(), payInfo.getRoleId(), payInfo.getRoleName(),
                payInfo.getRoleLevel(), payInfo.getExtend(), MD5.md5sum(passwd + CommonRequestInfo.LOGIN_SESSION_SALT), 0, "0");
        RequestHelper.createRequest(mActivity, params, "", new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                JSONObject obj = JSON.parseObject(response);
                if (obj.getIntValue("ret") == 0) {
                    // The dialog is dismissed before the listener runs, so it is already closing
                    // when the caller reacts to the payment.
                    dismiss();
                    listener.onPaySuccess();
                } else {
                    // A non-zero ret leaves the dialog and the typed password in place, so OK can
                    // be pressed again.
                    ToastUtil.show(mActivity, obj.getString("msg"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // The code and message are not shown; the player sees only the fixed failure
                // string.
                ToastUtil.show(mActivity, getStr("ppa_pay_passwd_fail"));
            }
        });
    }
}
