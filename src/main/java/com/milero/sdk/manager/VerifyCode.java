/*
 * Requests an SMS verification code and runs the resend countdown on the given button.
 * getVerifyCode checks the phone with Utils.checkPhone and builds a signed send_code request. On a
 * ret of 0 it shows a toast, starts countTime and calls the listener. countTime posts a Runnable
 * that lowers remainingSeconds once a second, keeps the button disabled with the count in its
 * text, and at the end resets the count and re-enables the button with a resend label.
 * delCountTime stops the countdown and restores the first button state.
 */
package com.milero.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VerifyCode {
    public VerifyCodeListener mListener;
    /**
     * Length of one countdown in seconds, and the value remainingSeconds returns to when a
     * countdown ends.
     */
    public final int COUNT_TIME = 60;
    /**
     * STATE_ENABLE and STATE_ENABLE_AGAIN differ only in the button label; STATE_INVALID disables
     * the button and greys it.
     */
    public static final int STATE_ENABLE = 0;
    public static final int STATE_INVALID = 1;
    public static final int STATE_ENABLE_AGAIN = 2;
    /**
     * Sent as the request's type field, so the server can tell which flow the code is for.
     */
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_BIND = "bind_phone";
    public static final String TYPE_RESET_PASSWD = "reset_passwd";
    public static final String TYPE_UNBIND = "unbind_phone";
    public static final String TYPE_WORKORDER = "workorder";

    public Context mContext;
    public Button sendVerifyCodeButton;

    /**
     * Shared across countdowns and reset only when a countdown reaches its end; delCountTime
     * leaves it as it is.
     */
    public int remainingSeconds = COUNT_TIME;
    public Handler handler;
    public Runnable runnable;
    /**
     * Drawable name used for both enabled states; the constructor replaces this default.
     */
    public String enableDrawableBg = "ppa_verifycode_btn_bg";

    /**
     * mContext must be an Activity, because getVerifyCode casts it for RequestHelper.
     */
    public VerifyCode(Context mContext, Button mVerifyButton, String enableDrawableBg) {
        this.mContext = mContext;
        this.sendVerifyCodeButton = mVerifyButton;
        this.enableDrawableBg = enableDrawableBg;
    }

    /**
     * 获取验证码
     */
    public void getVerifyCode(String username, String mobile, String type, VerifyCodeListener listener) {
        mListener = listener;
        if (Utils.checkPhone(mContext, mobile)) {
            // Current Unix time in seconds, as a string.
            String time = (System.currentTimeMillis() / 1000) + "";
            Map<String, Object> map = new HashMap<>();
            map.put("apitype", "send_code");
            map.put("app_id", SdkCore.get().getAppInfo().getAppId());
            map.put("device", DeviceUtil.getUniqueID());
            map.put("name", username);
            map.put("phone", mobile);
            map.put("time", time);
            map.put("type", type);
            // The sign is computed after the other seven entries are in and before sign itself is
            // added, so it covers exactly those entries.
            map.put("sign", CommonRequestInfo.createSign(map));

            RequestHelper.createRequest((Activity) mContext, map, "", new HttpListener() {
                public void onSucceed(int i, String tag, String json) {
                    JSONObject jsonObject = JSON.parseObject(json);
                    // A non-zero ret shows the server's message; the countdown does not start and
                    // the listener is not called.
                    int ret = jsonObject.getInteger("ret");
                    if (ret == 0) {
                        SdkCore.get().showToast(ResourceUtil.getString(mContext,
                                "ppa_verify_code_request_success"));
                        // new Handler() inside countTime binds to the looper of the thread running
                        // onSucceed, so that thread must have one.
                        countTime();
                        mListener.onSuccess();
                    } else {
                        SdkCore.get().showToast(jsonObject.getString("msg"));
                    }
                }

                // A transport failure shows a toast only; the listener is not called.
                public void onFailed(int i, String msg) {
                    SdkCore.get().showToast(ResourceUtil.getString(mContext,
                            "ppa_verify_code_request_fail"));

                }
            });
        }
    }

    /**
     * 计时
     */
    private void countTime() {
        // The handler and runnable are built once and reused until delCountTime nulls them.
        if (handler == null) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Trace from 60: the first run shows 59 at once, later runs show 58 down to 1
                    // a second apart, and the run that finds 1 resets the count to 60 and
                    // re-enables the button, about 59 seconds after the start.
                    if (remainingSeconds > 1) {
                        remainingSeconds--;
                        setVerifyButtonState(STATE_INVALID);
                        String text = ResourceUtil.getString(mContext,
                                "ppa_verify_code_request_again");
                        // The string resource's format placeholder receives the remaining seconds.
                        sendVerifyCodeButton.setText(String.format(Locale.getDefault(), text, remainingSeconds));
                        handler.postDelayed(this, 1000);
                    } else {
                        remainingSeconds = COUNT_TIME;
                        setVerifyButtonState(STATE_ENABLE_AGAIN);
                    }
                }
            };
        }
        // A delay of 0 runs the first tick on the next pass of the looper, not inside this call.
        handler.postDelayed(runnable, 0);
    }


    /**
     * The button is reset even when no countdown is running; the handler is non-null whenever the
     * runnable is, since the two are set together.
     */
    public void delCountTime() {
        setVerifyButtonState(STATE_ENABLE);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
            handler = null;
        }

    }

    /**
     * 设置验证码按钮状态
     */
    public void setVerifyButtonState(int state) {
        // With no button there is nothing to update, so every state change becomes a no-op.
        if (sendVerifyCodeButton == null) {
            return;
        }
        if (state == STATE_ENABLE) {
            sendVerifyCodeButton
                    .setBackgroundResource(ResourceUtil.getDrawableId(mContext, enableDrawableBg));
            sendVerifyCodeButton.setEnabled(true);
            sendVerifyCodeButton
                    .setText(ResourceUtil.getString(mContext, "ppa_verify_code_btn_send"));
            sendVerifyCodeButton.setTextColor(mContext.getResources()
                    .getColor(ResourceUtil.getColorId(mContext, "ppa_vc_color")));
        } else if (state == STATE_INVALID) {
            sendVerifyCodeButton
                    .setBackgroundResource(ResourceUtil.getDrawableId(mContext, "ppa_verifycode_btn_gray_bg"));
            sendVerifyCodeButton.setEnabled(false);
            sendVerifyCodeButton.setTextColor(mContext.getResources()
                    .getColor(ResourceUtil.getColorId(mContext, "ppa_gray_2")));
        } else if (state == STATE_ENABLE_AGAIN) {
            sendVerifyCodeButton
                    .setBackgroundResource(ResourceUtil.getDrawableId(mContext, enableDrawableBg));
            sendVerifyCodeButton.setEnabled(true);
            sendVerifyCodeButton
                    .setText(ResourceUtil.getString(mContext, "ppa_verify_code_btn_send2"));
            sendVerifyCodeButton.setTextColor(mContext.getResources()
                    .getColor(ResourceUtil.getColorId(mContext, "ppa_vc_color")));

        }
    }

    /* -------- setter && getter -------- */
    public VerifyCodeListener getListener() {
        return mListener;
    }

    /**
     * Replaces the listener that getVerifyCode would otherwise set on its next call.
     */
    public void setListener(VerifyCodeListener mListener) {
        this.mListener = mListener;
    }


    public interface VerifyCodeListener {
        void onSuccess();
    }
}
