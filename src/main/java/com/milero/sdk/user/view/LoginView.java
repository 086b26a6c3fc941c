/*
 * Login page of the user dialog: it pre-fills credentials, lets the user pick a saved account from
 * a drop-down, and hands validated input to LoginManager. initView takes the first saved account
 * and its stored password from AccountManager, or falls back to Utils.readUserInfo when none are
 * saved. Clicks are dispatched by comparing view ids resolved from resource names. They route to
 * registration, password recovery, the account popup, or a help dialog that can open QQ customer
 * service. A successful login runs the real-name check on the game activity and then closes the
 * hosting UserActivity.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.RealNameDialog;
import com.milero.sdk.login.AccountAdapter;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.LoginManager;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.Utils;
import com.milero.sdk.util.ViewUtil;
import com.milero.sdk.view.dialog.CommonDialog;

import java.util.List;

/**
 * 登录界面
 */

public class LoginView extends UserBaseView implements View.OnClickListener {

    public EditText accountInput;
    public EditText passwordInput;
    public Button loginButton;
    public Button findPasswordButton;
    public Button registerButton;
    public ImageView pulldownIcon;
    /**
     * Replaced by a new adapter every time the account popup opens; only the latest instance is
     * kept here.
     */
    public AccountAdapter accountAdapter;

    public LoginView(Context context) {
        super(context);
    }
    
    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setInCenter(View popupView) {
        int id = ResourceUtil.getId(getContext(), "layout2");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //水平居中
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the view below the one whose resource id name is "layout2"; these rules only take
        // effect when popupView sits inside a RelativeLayout.
        layoutParams.addRule(RelativeLayout.BELOW, id);
        // Margins are given in dp and converted to pixels for this view's display: 13 dp below and
        // 7 dp above.
        layoutParams.bottomMargin = SystemUtils.dpToPx(13, popupView);
        layoutParams.topMargin = SystemUtils.dpToPx(7, popupView);
        popupView.setLayoutParams(layoutParams);
    }

    @Override
    public void initView() {
        // Saved accounts take priority, and the first entry of getAccounts is used, so that list's
        // order decides which account is pre-filled. With an empty list both fields come from
        // Utils.readUserInfo, with indexes 2 and 3.
        List<String> accounts = AccountManager.get().getAccounts();
        if (accounts.size() > 0) {
            String account = accounts.get(0);
            String password = AccountManager.get().getPassword(account);
            accountInput.setText(account);
            passwordInput.setText(password);
        } else {
            accountInput.setText(Utils.readUserInfo(2));
            passwordInput.setText(Utils.readUserInfo(3));
        }
    }


    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        inflateLayout("ppa_user_login_view");
        setTitle(ResourceUtil.getString(context, "ppa_user_title_login"));

        accountInput = findViewByName("et_account");
        passwordInput = findViewByName("et_password");
        loginButton = findViewByName("btn_enter");
        registerButton = findViewByName("btn_register");
        findPasswordButton = findViewByName("btn_find_account_pas");
        pulldownIcon = findViewByName("iv_pulldown_icon");
        ImageView helpIcon = findViewByName("help");

        // The account field gets the visible-password text variation, so its characters stay
        // readable as typed.
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        loginButton.setOnClickListener(this);
        findPasswordButton.setOnClickListener(this);
        pulldownIcon.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        helpIcon.setOnClickListener(this);

        //无客服QQ号时，隐藏客服按钮
        if(TextUtils.isEmpty(Utils.getQQCustomerNum())) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so neighbouring
            // views do not shift.
            helpIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call builds a new PopupWindow with a freshly inflated layout, matching the anchor's
     * width and dropping down directly beneath it.
     */
    public final void showAccountPopup(View editText) {
        final View popupView = LayoutInflater.from(context).inflate(ResourceUtil
                .getLayoutId(context, "ppa_login_more_account_popouwindow"), null);

        final PopupWindow popup = new PopupWindow(popupView);
        final List<String> accounts = AccountManager.get().getAccounts();

        popup.setWidth(editText.getWidth());
        // Example: with 6 saved accounts the height is capped at this view's height minus
        // accountInput's bottom edge; with 5 or fewer the popup wraps its content.
        popup.setHeight(accounts.size() > 5
                ? getHeight() - accountInput.getBottom()
                : ViewGroup.LayoutParams.WRAP_CONTENT);

        Drawable background = getResources().getDrawable(ResourceUtil.getDrawableId(
                context, "ppa_dialog_bg"));
        popup.setBackgroundDrawable(background);
        // Focusable lets the popup receive touch and key input while it is shown.
        popup.setFocusable(true);

        popup.showAsDropDown(editText);

        ListView listView = popupView.findViewById(ResourceUtil.getId(context, "lv_account_list"));
        accountAdapter = new AccountAdapter(context);
        listView.setAdapter(accountAdapter);
        accountAdapter.setAccounts(accounts);
        // The popup is shown first and then dismissed at once when there are no saved accounts.
        if(accounts.size() <= 0){
            popup.dismiss();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                popup.dismiss();

                // accounts is the same list handed to the adapter, so position indexes it
                // directly; picking a row fills both fields with that account and its stored
                // password.
                String account = accounts.get(position);
                String password = AccountManager.get().getPassword(account);

                accountInput.setText(account);
                passwordInput.setText(password);
            }
        });

    }

    @Override
    public DialogPage getPage() {
        return DialogPage.LoginView;
    }

    @Override
    public void onClick(View view) {
        if (isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == getIdByName("btn_enter")) {
            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();
            // Account and password must both pass their Utils checks before doLogin runs; the cast
            // requires the hosting context to be an Activity.
            if (Utils.checkAccount(context, account)) {
                if (Utils.checkPassword(context, password)) {
                    LoginManager.get().doLogin((Activity) context,
                            account,
                            password,
                            new LoginManager.LoginListener() {
                                @Override
                                public void onComplete(boolean isSuccess) {
                                    // Only success is handled here; after a failed login the page
                                    // stays open.
                                    if(isSuccess){
                                        //登陆成功回调
                                        RealNameDialog.checkRealName(SdkCore.get().getGameActivity());
                                        // The real-name check receives SdkCore's game activity
                                        // rather than this dialog's context, and it runs before
                                        // the UserActivity is closed.
                                        UserActivity host = (UserActivity) context;
                                        host.closeActivity();
                                    }
                                }
                            });
                }
            }
        } else if (id == getIdByName("tv_quick_register")) {
            ((UserActivity) context).showView(DialogPage.RegisterQuickView,
                    null);
        } else if (id == getIdByName("btn_register")) {
            ((UserActivity) context).showView(DialogPage.RegisterPhoneView, null);
        } else if (id == getIdByName("btn_find_account_pas")) {
            ((UserActivity) context).showView(DialogPage.FindPasswordView,
                    null);
        } else if (id == getIdByName("iv_pulldown_icon")) {
            // accountInput serves as the anchor, so the popup takes its width and drops down under
            // it.
            showAccountPopup(accountInput);
        } else if (id == getIdByName("help")) {
            // In the help dialog the left button only dismisses; the right one dismisses and then
            // opens QQ customer service, or shows a toast when no number is configured.
            String title = ResourceUtil.getString(context, "ppa_user_dialog_help_title");
            String msg = ResourceUtil.getString(context, "ppa_user_dialog_help_content");
            CommonDialog dialog = new CommonDialog(context,title,msg);
            dialog.setLeftButtonText(ResourceUtil.getString(context, "ppa_user_dialog_help_btn1"));
            dialog.setRightButtonText(ResourceUtil.getString(context, "ppa_user_dialog_help_btn2"));
            dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String qqNum = Utils.getQQCustomerNum();
                    // The number is read again at click time rather than reused from the
                    // visibility check in initAttributes.
                    if (TextUtils.isEmpty(qqNum)) {
                        SdkCore.get().showToast(ResourceUtil.getString(context, "ppa_user_toast_no_qq_customer"));
                        return;
                    }
                    Utils.openQQCustomer(context, qqNum);
                }
            });
            dialog.show();
        }
    }

    /**
     * 修改当前界面高度
     * @param data
     */
    @Override
    public void setData(Object data){
        super.setData(data);

        // The base data handling runs first, then the page height is set to 320 dp converted to
        // pixels through ViewUtil.
        setViewHeight(ViewUtil.dpToPx(320, this));
    }


}
