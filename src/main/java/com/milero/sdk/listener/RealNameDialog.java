/*
 * Shows a real-name verification dialog and runs the server checks around it, using static state
 * shared by every caller. checkRealName, showWithMessage and showAuthOnPayIfNeeded decide from the
 * user's is_idauth value and SDK switches whether to build a dialog; checkRealName and
 * queryRealNameStatus first ask the server with a signed parameter map. The confirm button sends
 * the entered name and ID number. On a ret of 0 the user is set to 1 and onRealNameSuccess runs;
 * on a ret of 1 a delayed HANDLER_CODE_REALNAME_QUERY message is posted. A listener stored by
 * showWithListener fires once through invokeCallback.
 */
package com.milero.sdk.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.param.CommonRequestInfo;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:实名认证弹窗
 */
public class RealNameDialog extends Dialog {
    /**
     * Each constructor sets this to the dialog built last, and nothing here clears it on dismiss,
     * so it can name a closed dialog; isCurrentShowing therefore also checks isShowing.
     */
    public static RealNameDialog instance;
    public View rootView;
    public TextView titleView, tipsView;
    public EditText idCardEdit;
    public EditText realNameEdit;
    public EditText phoneEdit;
    public Button confirmButton;
    public Button cancelButton;
    public ImageView closeView;
    public Context context;
    /**
     * Counts delayed re-queries made by queryRealNameStatus; shared by all dialogs and reset to 0
     * whenever setupView runs.
     */
    public static int retryCount = 0;
    /**
     * Held until verification succeeds or showWithListener finds nothing to verify; invokeCallback
     * clears it before calling, so a listener fires at most once per registration.
     */
    public static VerifiedListener verifiedListener;

    public interface VerifiedListener {
        void onVerified();
    }

    // 实名认证成功
    public static void onRealNameSuccess() {
        invokeCallback();
    }

    /**
     * Returns early without app info or with the real-name switch off. Status 0 opens a plain
     * dialog at once and status 2 asks the server first; any other status, or no user, does
     * nothing.
     */
    public static void checkRealName(Activity context) {  //检查是否实名认证
        //显示实名认证的前提为开启实名认证开关
        if (SdkCore.get().getAppInfo() == null || !Utils.isIdauth()) {
            return;
        }
        UserInfo user = AccountManager.get().getUser();
        if (user != null && user.getIs_idauth() == 0) {
            new RealNameDialog(context, 1, "").show();
        } else if (user != null && user.getIs_idauth() == 2) {
            Map<String, Object> paramMap = new HashMap<>();
            // Seconds since the epoch as a string; the same t goes to addParams and to time, so
            // both carry one value.
            String t = System.currentTimeMillis() / 1000 + "";
            CommonRequestInfo.addParams(paramMap, context, t, "");
            paramMap.put("apitype", "id_auth_v2");
            paramMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
            paramMap.put("user_id", AccountManager.get().getUid());
            // Sends the stored status 2 and no name or ID number, unlike the confirm button, which
            // sends 0 with both.
            paramMap.put("is_idauth", 2);

            paramMap.put("pkg_name", Utils.getPackageName(context));
            paramMap.put("time", t);
            // The sign is computed last, so createSign receives the finished map; a key put after
            // this line would not be part of it.
            paramMap.put("sign", CommonRequestInfo.createSign(paramMap));

            // The callback captures the Activity passed in and builds the dialog on it when ret is
            // 2.
            RequestHelper.createRequest(null, paramMap, "",
                    new HttpListener() {
                        @Override
                        public void onSucceed(int what, String url, String response) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            // With ret 0 the user is set to 1 before onRealNameSuccess runs, so a
                            // listener that reads the user already sees status 1.
                            if (jsonObject.getInteger("ret") == 0) {
                                AccountManager.get().getUser().setIs_idauth(1);
                                LogUtil.d("实名验证成功");
                                SdkCore.get().checkFangcenmi();
                                onRealNameSuccess();
                            } else if (jsonObject.getInteger("ret") == 2) {
                                new RealNameDialog(context, 1, "").show();
                            } else if (jsonObject.getInteger("ret") == 1) {
                                // With ret 1 no dialog is shown; a HANDLER_CODE_REALNAME_QUERY
                                // message goes to the SDK handler after 20 × 1000 = 20000 ms. This
                                // path never touches retryCount.
                                Message message = Message.obtain();
                                message.what = SdkCore.HANDLER_CODE_REALNAME_QUERY;
                                SdkCore.get().getHandler().sendMessageDelayed(message, 20 * 1000); //20秒后再查询
                            } else {
                                SdkCore.get().showToast("实名认证失败:" + jsonObject.getString("msg"));
                                LogUtil.d("实名验证失败:" + jsonObject.getString("msg"));
                            }
                        }

                        @Override
                        public void onFailed(int what, String response) {
                            // A failed request is only logged: nothing is rescheduled, and any
                            // stored listener stays pending.
                            LogUtil.d("实名验证失败,请求异常");
                        }
                    });
        }

    }

    public static void showWithListener(Activity context, VerifiedListener listener) {
        // The listener is stored before the check. With the switch off or the user already at 1
        // there is nothing to verify, so it fires at once; otherwise a later success fires it.
        verifiedListener = listener;
        UserInfo user = AccountManager.get().getUser();
        // With the switch on and no user, this falls to the else branch, where checkRealName does
        // nothing, so the listener waits. Example: switch on, user at 0, no dialog showing: the
        // listener is stored, checkRealName opens the dialog, and a later ret 0 fires it once.
        if (!Utils.isIdauth() || (user != null && user.getIs_idauth() == 1)) {
            invokeCallback();
        } else if (!isCurrentShowing()) { // a login page's own check may already show the dialog
            checkRealName(context);
        }
    }

    /**
     * Opens a type 3 dialog carrying message for users at 0 or 2; unlike checkRealName it does not
     * ask the server about status 2, and its cancel button logs out.
     */
    public static void showWithMessage(Activity context, String message) {
        if (SdkCore.get().getAppInfo() == null || !Utils.isIdauth()) {
            return;
        }
        UserInfo user = AccountManager.get().getUser();
        if (user != null && (user.getIs_idauth() == 0 || user.getIs_idauth() == 2)) {
            new RealNameDialog(context, 3, message).show();
        }
    }

    /**
     * Unlike checkRealName this sends the query apitype with no status, and its ret 1 branch is
     * bounded by retryCount.
     */
    public static void queryRealNameStatus(Context context) {  //查询实名认证状态
        //显示实名认证的前提为开启实名认证开关
        if (SdkCore.get().getAppInfo() == null || !Utils.isIdauth()) {
            return;
        }
        String t = System.currentTimeMillis() / 1000 + "";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("time", t);

        CommonRequestInfo.addParams(paramMap, context, t, "");//公共参数添加
        paramMap.put("apitype", "id_auth_query");
        paramMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
        paramMap.put("user_id", AccountManager.get().getUid());
        // Replaces the string time put above with a Long of the current seconds; the map keeps one
        // value per key, and the sign below is built from this one.
        paramMap.put("time", System.currentTimeMillis() / 1000);
        paramMap.put("sign", CommonRequestInfo.createSign(paramMap));

        RequestHelper.createRequest(paramMap, "",
                new HttpListener() {
                    @Override
                    public void onSucceed(int what, String url, String response) {
                        JSONObject jsonObject = JSON.parseObject(response);
                        if (jsonObject.getInteger("ret") == 0) {
                            AccountManager.get().getUser().setIs_idauth(1);
                            LogUtil.d("实名验证成功");
                            SdkCore.get().showToast("实名验证成功");
                            SdkCore.get().checkFangcenmi();
                            onRealNameSuccess();
                        } else if (jsonObject.getInteger("ret") == 2) {
                            // Uses SdkCore's game activity rather than the context argument;
                            // building the dialog also resets retryCount through setupView.
                            new RealNameDialog(SdkCore.get().getGameActivity(), 1, "").show();
                        } else if (jsonObject.getInteger("ret") == 1) {
                            // After a dialog is built retryCount starts at 0. Values 0 to 3 each
                            // schedule one more query and add 1, so four ret 1 replies raise it to
                            // 4; on the fifth, 4 > 3 holds and the toast shows instead.
                            if (getRetryCount() > 3) {
                                SdkCore.get().showToast("实名验证失败,请确认您的名字和身份证号码。稍后重试");
                            } else {
                                // The returned count, the value before the increment, is not used
                                // here.
                                incrementRetryCount();
                                Message message = Message.obtain();
                                message.what = SdkCore.HANDLER_CODE_REALNAME_QUERY;
                                SdkCore.get().getHandler().sendMessageDelayed(message, 20 * 1000); //20秒后再查询
                            }
                        } else {
                            // Other ret values are only logged here, without the toast that
                            // checkRealName shows.
                            LogUtil.e("实名验证失败:" + jsonObject.getString("msg"));
                        }
                    }

                    @Override
                    public void onFailed(int what, String response) {
                        LogUtil.d("实名验证失败,请求异常");
                    }
                });
    }

    /**
     * type picks the mode: 1 is plain, 2 uses the pay tips text, 3 uses message and a logout
     * cancel button.
     */
    public RealNameDialog(Context context, int type, String message) {
        // The dialog style is looked up by name at run time through ResourceUtil.
        super(context,
                ResourceUtil.getStyleId(context, "ppa_waite_dialog"));
        this.context = context;
        // setupView runs before instance is assigned, so during it the static instance still names
        // the previous dialog.
        setupView(type, message);
        this.setCanceledOnTouchOutside(false);//点击外部不能失效
        instance = this;
    }

    /**
     * Resolves the id from a resource name on every call and returns null before rootView is
     * inflated. The generic return lets callers assign without a cast, so a view of the wrong type
     * under a name fails at the assignment with ClassCastException.
     */
    public final <T extends View> T findViewByName(String target) {
        if (rootView != null) {
            return rootView.findViewById(ResourceUtil.getId(context, target));
        }
        return null;
    }

    public final void setupView(int type, String message) {
        // Resetting here means every new dialog, from any path, restarts the re-query budget used
        // by queryRealNameStatus.
        retryCount = 0;
        // Inflated with a null parent and then set as the content, so rootView is the dialog's
        // whole content and findViewByName searches within it.
        rootView = LayoutInflater.from(context).inflate(
                ResourceUtil.getLayoutId(this.getContext(),
                        "ppa_user_realname"), null);
        setContentView(rootView);
        // 布局初始化
        titleView = findViewByName("tv_login_title");
        // Each lookup assumes the id exists in the layout; a missing one gives null, and the next
        // call on it throws.
        titleView.setText(ResourceUtil.getString(context,
                "ppa_user_title_realname"));

        idCardEdit = findViewByName("et_idcard");
        realNameEdit = findViewByName("et_realname");
        phoneEdit = findViewByName("et_realphone");
        confirmButton = findViewByName("btn_confirm");
        closeView = findViewByName("iv_close");
        cancelButton = findViewByName("btn_cancel");
        // With forced verification and setForceVerify(true) together, the dialog has no close,
        // cancel or back route; it closes only on a submit answered with ret 0 or 1, or through
        // dismissCurrent.
        if (Utils.isForceIdauth()) { //强制实名认证
            cancelButton.setVisibility(View.GONE);
        }
        tipsView = findViewByName("tips");


        //设置是否强制认证
        setForceVerify(true);

        // 布局逻辑处理
        if (type == 2) {
            // For type 1 the layout's own tips text is kept.
            tipsView.setText(ResourceUtil.getString(context, "ppa_user_auth_tips"));
        } else if (type == 3) {
            // Type 3 replaces the tips text with the caller's message.
            tipsView.setText(message);
        }

        // Any type other than 1 or 2 gets the logout cancel button.
        if (type == 1 || type == 2) {
            // Types 1 and 2 only close: the user stays unverified and any stored listener stays
            // pending.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            // Other types relabel the button from a string resource and make it close the dialog
            // and log out.
            cancelButton.setText(ResourceUtil.getString(context, "ppa_user_auth_tips_btn"));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    SdkListener listener = SdkCore.get().getYPSdkListener();
                    if (listener != null) {
                        // The logout tells the listener itself. It does not run when no SDK
                        // listener is registered, though the dialog still closes.
                        SdkCore.get().logout(); //登出
                    }
                }
            });

        }

        // Debounced so that repeat taps within 500 ms do not send duplicate requests.
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                String idcard = idCardEdit.getText().toString();
                String realname = realNameEdit.getText().toString();
                phoneEdit.getText().toString();
                // Each checker receives the context, and a false from either stops the submit
                // before any request is built.
                if (!Utils.checkRealName(context, realname) || !Utils.checkIdCardNum(context, idcard)) {
                    return;
                }
                Map<String, Object> paramMap = new HashMap<>();
                String t = System.currentTimeMillis() / 1000 + "";
                CommonRequestInfo.addParams(paramMap, context, t, "");
                paramMap.put("apitype", "id_auth_v2");
                paramMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
                paramMap.put("user_id", AccountManager.get().getUid());
                // Sends status 0 together with id_number and real_name, whereas checkRealName
                // sends 2 and neither field.
                paramMap.put("is_idauth", 0);
                paramMap.put("id_number", idcard);
                paramMap.put("real_name", realname);
                paramMap.put("pkg_name", Utils.getPackageName(context));
                paramMap.put("time", t);
                paramMap.put("sign", CommonRequestInfo.createSign(paramMap));
                // The cast requires the dialog's context to be an Activity; any other Context
                // throws ClassCastException on submit.
                RequestHelper.createRequest((Activity) context, paramMap,
                        "",
                        new HttpListener() {
                            @Override
                            public void onSucceed(int what, String url, String response) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                // With ret 0 the dialog closes first; then the user is set to 1,
                                // checkFangcenmi runs and the stored listener fires.
                                if (jsonObject.getInteger("ret") == 0) {
                                    dismiss();
                                    SdkCore.get().showToast(
                                            ResourceUtil.getString(context,
                                                    "ppa_user_auth_success_tips"));
                                    AccountManager.get().getUser().setIs_idauth(1);
                                    SdkCore.get().checkFangcenmi();
                                    onRealNameSuccess();
                                } else if (jsonObject.getInteger("ret") == 1) {
                                    SdkCore.get().showToast(
                                            ResourceUtil.getString(context,
                                                    "ppa_user_auth_wait_tips"));
                                    // With ret 1 the dialog also closes and the 20000 ms query is
                                    // scheduled; the entered fields are not kept anywhere.
                                    dismiss();
                                    Message message = Message.obtain();
                                    message.what = SdkCore.HANDLER_CODE_REALNAME_QUERY;
                                    SdkCore.get().getHandler().sendMessageDelayed(message, 20 * 1000); //20秒后再查询
                                } else {
                                    // Other ret values leave the dialog open with the server's
                                    // message, so the user can correct the fields and retry.
                                    SdkCore.get().showToast(
                                            jsonObject.getString("msg"));
                                    LogUtil.d(jsonObject.getString("msg"));
                                }
                            }

                            @Override
                            public void onFailed(int what, String response) {
                                // A failed request shows a generic error string and keeps the
                                // dialog open.
                                SdkCore.get().showToast(
                                        ResourceUtil.getString(context,
                                                "ppa_user_auth_err_tips"));
                            }
                        });
            }
        });
        // The close icon is hidden by setForceVerify(true) above, so this handler matters only
        // after a later setForceVerify(false).
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Public, so it can be relaxed after construction: false shows the close icon and lets the
     * back key and outside taps cancel.
     */
    public final void setForceVerify(boolean isForceVerify) {
        closeView.setVisibility(isForceVerify ? View.GONE : View.VISIBLE);
        boolean cancelable = !isForceVerify;
        this.setCancelable(cancelable);
        this.setCanceledOnTouchOutside(cancelable);
    }

    // 关闭当前显示中的实例
    public static void dismissCurrent() {
        // Acts only on the dialog built last; an earlier dialog still showing is not closed.
        if (instance != null) {
            instance.dismiss();
        }
    }

    public static boolean isCurrentShowing() {
        return instance != null && instance.isShowing();
    }

    // 回调一次认证监听后清空
    public static void invokeCallback() {
        if (verifiedListener != null) {
            // The field is cleared before onVerified runs, so a listener that registers a new one
            // inside onVerified is not wiped, and a re-entrant call cannot fire it twice.
            VerifiedListener temp = verifiedListener;
            verifiedListener = null;  // 清空引用
            temp.onVerified();
        }
    }

    // 支付时按需显示实名认证弹窗
    public static boolean showAuthOnPayIfNeeded(Activity activity) {
        // Unlike the other entry points this ignores Utils.isIdauth() and depends only on
        // Utils.isShowIdauthOnPay().
        if (SdkCore.get().getAppInfo() == null) {
            return false;
        }
        UserInfo user = AccountManager.get().getUser();
        if (user == null) return false;
        // Example: is_idauth 2 gives status 1, so no dialog is shown and false is returned;
        // is_idauth 0 gives 0, and with the pay switch on a type 2 dialog opens and true is
        // returned.
        int status = (user.getIs_idauth() == 1 || user.getIs_idauth() == 2) ? 1 : 0;
        LogUtil.e(Utils.isShowIdauthOnPay() + "");
        if (!Utils.isShowIdauthOnPay() || status != 0) return false;

        // 显示实名认证弹窗（type=2）
        new RealNameDialog(activity, 2, "").show();
        // True tells the caller a dialog was shown; every false path, including no app info or no
        // user, shows nothing.
        return true;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static int incrementRetryCount() {
        // Post-increment returns the count before adding 1, for example 3 when it goes from 3 to
        // 4.
        return retryCount++;
    }

    /**
     * These accessors read the dialog passed in, not the static instance field.
     */
    public static EditText getIdCardEdit(RealNameDialog dialog) {
        // A null dialog throws NullPointerException here and in the accessors below.
        return dialog.idCardEdit;
    }

    public static EditText getRealNameEdit(RealNameDialog dialog) {
        return dialog.realNameEdit;
    }

    public static EditText getPhoneEdit(RealNameDialog dialog) {
        return dialog.phoneEdit;
    }

    public static Context getDialogContext(RealNameDialog dialog) {
        return dialog.context;
    }
}
