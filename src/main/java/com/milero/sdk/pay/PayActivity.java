/*
 * Shows a payment sheet for one order passed in as a Payinfo extra, lets the user choose WeChat
 * Pay, Alipay, an optional coupon or a platform balance payment, and reports results to the SDK
 * listener. onCreate reads the order, initViews fills the price, coupon and balance areas, and
 * bindClickListeners attaches the pay and close handlers to the views that initViews looked up. A
 * pay click goes through startPay, which records the order for reporting, builds request
 * parameters carrying either the package discount or the chosen coupon, asks the server for a pay
 * link, and hands that link to WeChat or a web view page before closing. The couponId field is
 * shared by applyCoupon, the coupon chip's clear handler and startPay. A static instance lets
 * other code reach or close the current page.
 */
package com.milero.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.db.OrderManager;
import com.milero.sdk.bean.CouponInfo;
import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.cp.Payinfo;
import com.milero.sdk.cp.SDKCode;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.dialog.BaseDialog;
import com.milero.sdk.floatwindow2.CouponAdapter;
import com.milero.sdk.listener.DebouncedClickListener;
import com.milero.sdk.popup2.MoreCouponView;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.CouponManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.param.ClickEventInfo;
import com.milero.sdk.param.OrderRequestInfo;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.util.ViewUtil;
import com.milero.sdk.view.TextViewWithLine;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.PayPasswdDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PayActivity extends Activity {
    /**
     * Order shown on this page, read from the "orderInfo" extra; it is null when the extra is
     * missing, in which case initViews shows blanks and startPay only shows an error toast.
     */
    public Payinfo payInfo;
    public TextView titleView;

    public ImageView closeButton;
    public LinearLayout wechatPayLayout;
    public LinearLayout aliPayLayout;
    public LinearLayout couponBox;// 优惠券选择框
    /**
     * Selected coupon id, where 0 means no coupon; applyCoupon sets it, the coupon chip click and
     * onCreate reset it, and startPay sends it with the request.
     */
    public int couponId = 0;

    public static PayActivity instance;

    /**
     * The order is stored under "orderInfo", the same key onCreate reads back with
     * getParcelableExtra, so the two must change together.
     */
    public static Intent getStartIntent(Context context, Payinfo payInfo) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("orderInfo", payInfo);
        return intent;
    }

    @Override
    public void finish() {
        // Calling overridePendingTransition right after super.finish applies these animations to
        // this closing transition, and every close path (pay hand-off, cancel, balance success)
        // goes through here.
        super.finish();
        // 重写退出/进入动画
        overridePendingTransition(
                ResourceUtil.getAnimId(this, "ppa_activity_enter_anim"),
                ResourceUtil.getAnimId(this, "ppa_activity_exit_anim")
        );
    }

    @Override
    public void onBackPressed() {
        // 点击返回键
        showQuitDialog(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static instance is what the listeners and resource lookups use through getInstance.
        // finishInstance clears it, and so does onDestroy while it is still this page.
        instance = this;
        setContentView(ResourceUtil.getLayoutId(this, "ppa_pay_view"));
        setFinishOnTouchOutside(false);  // 点击外部不退出

        Intent intent = getIntent();
        payInfo = intent.getParcelableExtra("orderInfo");
        // Starts every newly created page with no coupon selected.
        couponId = 0;
        LogUtil.d("PayActivity onCreate, cpOrderId=" + (payInfo != null ? payInfo.getCpOrderId() : "null"));

        // Must run before bindClickListeners, because it assigns wechatPayLayout, aliPayLayout and
        // closeButton; binding first would call setOnClickListener on null fields.
        initViews(payInfo);

        bindClickListeners();
    }

    public final void bindClickListeners() {
        // The package discount is read once here, so pay clicks use the value from when the page
        // was built. It is a percentage of the price: 80 on an amount of 30 means 24 is shown.
        final int discount = AccountManager.get().getUser().getPkg_discount();

        wechatPayLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // canPayWechat returns true for any context, so a click always reaches startPay
                // with bizType 6.
                if (canPayWechat(PayActivity.this)) {
                    String title = ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_wx_title");
                    startPay(6, title, "",discount);
                } else {
                    SdkCore.get().showToast(ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_wx_warning"));
                }
            }
        });

        aliPayLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (canPayAlipay(PayActivity.this)) {
                    String title = ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_alipay_title");
                    startPay(5, title, "",discount);
                } else {
                    SdkCore.get().showToast(ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_alipay_warning"));
                }
            }
        });

        // A plain click listener, so unlike the pay buttons it is not debounced; it opens the same
        // quit dialog as the back key.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog(PayActivity.this);
            }
        });
    }

    /**
     * 拉起支付
     *
     * @param bizType 支付类型：5-支付宝，6-微信
     * @param title   支付页面标题
     */
    public final void startPay(int bizType, final String title, String extra, final int packageDiscount) {
        // Without an order there is nothing to report or request, so the page stays open with an
        // error toast.
        if (payInfo == null) {
            ToastUtil.show(PayActivity.this, ResourceUtil.getString(instance, "ppa_pay_error_info"));
            return;
        }

        // 上报发起支付
        OrderManager.ReportInfo info = new OrderManager.ReportInfo();
        info.setUserId(AccountManager.get().getUid());
        info.setCpOrderId(payInfo.getCpOrderId());
        info.setProductName(payInfo.getProductName());
        info.setProductId(payInfo.getProductId());
        info.setProductType("gift");
        // Any bizType other than 5 is reported as wechat.
        String channel = bizType == 5 ? "alipay" : "wechat";
        info.setPayType(channel);
        info.setMoney(payInfo.getAmount());
        int reportLimit = Utils.getJRTTReportLimit();
        // Only orders whose amount is at least the limit from getJRTTReportLimit are queued in
        // OrderManager and followed by checkPayDelay(60). With a limit of 6, an amount of 30 is
        // queued and an amount of 3 is not.
        if (payInfo.getAmount() >= reportLimit) {
            OrderManager.get().addOrder(info);
            SdkCore.get().checkPayDelay(60);
        }


        int discount = packageDiscount;
        // A coupon and the package discount are never combined: with couponId 12 the request
        // carries discount 0 and coupon "12", and with no coupon it carries packageDiscount and
        // coupon "0".
        if (couponId > 0) discount = 0;

        // 请求参数
        Map<String, Object> bizParams = OrderRequestInfo.buildRequestInfo(
                this, payInfo.getAmount(), payInfo.getCpOrderId(), payInfo.getProductName(),
                bizType, payInfo.getServerId(), payInfo.getServerName(), payInfo.getRoleId(), payInfo.getRoleName(),
                payInfo.getRoleLevel(), payInfo.getExtend(), extra, discount, couponId + ""
        );

        // The use-coupon click event is sent only when a coupon is selected, before the pay
        // request.
        if (couponId != 0)
            RequestUtil.clickevent(SdkCore.get().getApp(), ClickEventInfo.ClickUseCoupon, couponId + "", payInfo.getCpOrderId(), payInfo.getProductName());

        // 请求支付链接
        HttpConstants.PAY();
        for (String s : bizParams.keySet()) {
            Objects.toString(bizParams.get(s));
        }
        RequestHelper.createRequest(this,
                bizParams,
                "", new HttpListener() {
                    @Override
                    public void onFailed(int code, String msg) {
                        // On a network or request failure the user sees the message and the
                        // listener gets CODE_FAIL with the order id, while the page stays open so
                        // another method can be tried.
                        Toast.makeText(PayActivity.this, "支付请求失败: " + msg, Toast.LENGTH_SHORT).show();
                        notifyPayResult(SDKCode.CODE_FAIL, payInfo == null ? "" : payInfo.getCpOrderId());
                    }

                    @Override
                    public void onSucceed(int what, String tag, String response) {
                        // Only a what of 0 is handled. For any other value, the page stays open and
                        // no pay result is sent to the listener.
                        if (what != 0) return;
                        // If the response has no "ret" key, neither branch below runs, so no toast
                        // is shown, no result is sent and the page stays open.
                        JSONObject obj = JSON.parseObject(response);
                        if (obj.containsKey("ret") && obj.getInteger("ret") == 0) {
                            // 支付链接
                            JSONObject data = obj.getJSONObject("data");
                            String payUrl = data.getString("pay_url");

                            // 根据支付方式拉起
                            if (bizType == 6) {
                                openWechatPay(payUrl);
                            } else {
                                // 使用WebView承载支付宝支付链接
                                Intent intent = PayWebViewActivity.createIntent(PayActivity.this, payUrl, title);
                                intent.putExtra("cpOrderId", payInfo.getCpOrderId());
                                startActivity(intent);
                            }
                            // The page closes once the link is handed off, even when openWechatPay
                            // fell back to its toast; no pay result is sent from this page on this
                            // path.
                            finish(); // 关闭当前页
                        } else if (obj.containsKey("ret") && obj.getInteger("ret") != 0) {
                            Toast.makeText(PayActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                            notifyPayResult(SDKCode.CODE_FAIL, payInfo == null ? "" : payInfo.getCpOrderId());
                        }
                    }
                });
    }

    /**
     * Shows the chosen coupon in couponBox and stores its id. The discount label is hidden and the
     * full amount is shown, because startPay drops the package discount when a coupon is set.
     * Clicking the chip clears the coupon and restores the discounted price only when the package
     * discount is positive.
     */
    public final void applyCoupon(CouponInfo info) {
        TextView discountView = findViewById(ResourceUtil.getId(this, "tv_discount"));
        discountView.setVisibility(View.INVISIBLE);
        final TextView priceView = findViewById(ResourceUtil.getId(this, "tv_rmb_price"));
        String priceFormat = ResourceUtil.getString(instance, "ppa_pay_money_format");
        priceView.setText(String.format(Locale.getDefault(), priceFormat, payInfo == null ? 0 : payInfo.getAmount()));
        couponId = info.getId();

        // Clearing first keeps at most one coupon chip, so applying another coupon replaces the
        // previous one.
        couponBox.removeAllViews();
        View view = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(this, "ppa_floatwindow_tab_coupon_item"), null);
        TextView selectView = view.findViewById(ResourceUtil.getId(this, "select"));
        View timeBox = view.findViewById(ResourceUtil.getId(this, "timebox"));
        TextView textView = view.findViewById(ResourceUtil.getId(this, "text"));
        ImageView imageView = view.findViewById(ResourceUtil.getId(this, "bg"));

        selectView.setVisibility(View.GONE);
        timeBox.setVisibility(View.GONE);
        textView.setTextSize(14f);

        // The chip is sized at 110 by 49 dp, converted to pixels for the view's display.
        int width = ViewUtil.dpToPx(110, view);
        int height = ViewUtil.dpToPx(49, view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        couponBox.addView(view, params);

        // The index from getCouponType is used in both bgDrawableNames and colorNames, so those
        // arrays must stay in the same order.
        int type = CouponAdapter.getCouponType(info.getCondition());
        imageView.setImageResource(ResourceUtil.getDrawableId(this, CouponAdapter.bgDrawableNames[type]));
        textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(this, CouponAdapter.colorNames[type])));
        String format = ResourceUtil.getString(instance, "ppa_pay_man_jian");
        // The format gets the coupon's condition first and its price second.
        textView.setText(String.format(format, info.getCondition(), info.getPrice()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponBox.removeAllViews();
                couponId = 0;

                // Unlike bindClickListeners, this re-reads the discount at click time; with 80 and
                // an amount of 30 the price shown goes back to 24.
                int discount = AccountManager.get().getUser().getPkg_discount();
                if (discount > 0) {
                    String priceFormat = ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_discount_actual_price");
                    priceView.setText(String.format(Locale.getDefault(), priceFormat,
                            discount * payInfo.getAmount() / 100));
                }
            }
        });
    }

    /**
     * The payInfo parameter is the same object as the field when called from onCreate; the
     * more-coupon listener uses the parameter, the rest of the method uses the field.
     */
    public final void initViews(final Payinfo payInfo) {
        titleView = findViewById(ResourceUtil.getId(this, "tv_login_title"));
        titleView.setText(ResourceUtil.getString(instance, "ppa_pay_view_title"));

        wechatPayLayout = findViewById(ResourceUtil.getId(this, "ll_wechat_pay"));
        aliPayLayout = findViewById(ResourceUtil.getId(this, "ll_ali_pay"));
        closeButton = findViewById(ResourceUtil.getId(this, "iv_close"));
        couponBox = findViewById(ResourceUtil.getId(this, "coupon_box"));// 优惠券框

        TextViewWithLine moreCoupon = findViewById(ResourceUtil.getId(this, "more_coupon"));
        moreCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreCouponView moreCouponView = new MoreCouponView(PayActivity.this, payInfo.getAmount(), new MoreCouponView.CouponSelectListener() {
                    @Override
                    public void onCouponSelected(int couponId) {
                        // A selected id of 0 means nothing was picked. Otherwise the id is matched
                        // against CouponManager's list, each matching entry is applied, and an
                        // unknown id changes nothing.
                        if (couponId != 0) {
                            List<CouponInfo> infoList = CouponManager.get().getCouponInfos();
                            for (int i = 0; i < infoList.size(); i++) {
                                if (couponId == infoList.get(i).getId()) {
                                    applyCoupon(infoList.get(i));
                                }
                            }
                        }
                    }
                });
                moreCouponView.showNow();
            }
        });
        // The coupon row (layout3) is made visible only when CouponManager holds at least one
        // coupon; otherwise it keeps its layout default.
        if (CouponManager.get().getCouponInfos() != null && CouponManager.get().getCouponInfos().size() > 0) {
            RelativeLayout layout = findViewById(ResourceUtil.getId(this, "layout3"));
            layout.setVisibility(View.VISIBLE);
        }

        // 显示商品名称和价格
        TextView productNameView = findViewById(ResourceUtil.getId(this, "tv_product_name"));
        productNameView.setText(this.payInfo == null ? "" : this.payInfo.getProductName());
        final TextView price = findViewById(ResourceUtil.getId(this, "tv_rmb_price"));
        // Full price with two decimals, or 0 without an order; it is replaced below when a package
        // discount applies.
        price.setText(String.format(Locale.getDefault(), "¥%.2f", this.payInfo == null ? 0 : this.payInfo.getAmount()));
        // Returning here leaves the discounted price and the balance row unset when there is no
        // order.
        if (this.payInfo == null) {
            ToastUtil.show(PayActivity.this, ResourceUtil.getString(instance, "ppa_pay_error_info"));
            return;
        }

        int discount = AccountManager.get().getUser().getPkg_discount();
        // Discount is a percentage: 80 on an amount of 30 shows 24 through the actual-price
        // format.
        if (discount > 0) {
            String priceFormat = ResourceUtil.getString(instance, "ppa_pay_discount_actual_price");
            price.setText(String.format(Locale.getDefault(), priceFormat,
                    discount * this.payInfo.getAmount() / 100));
        } else {
            // The balance payment row (layout4) is offered only when there is no package discount
            // and the user's platform currency is above 0.
            if (AccountManager.get().getUser().getPlatform_currency() > 0) {
                RelativeLayout layout = findViewById(ResourceUtil.getId(this, "layout4"));
                layout.setVisibility(View.VISIBLE);
                TextView currencyView = findViewById(ResourceUtil.getId(this, "currence"));
                String text = ResourceUtil.getString(instance, "ppa_pay_platform_money");
                currencyView.setText(String.format(text, AccountManager.get().getUser().getPlatform_currency()));

                TextViewWithLine yppay = findViewById(ResourceUtil.getId(this, "yppay"));
                yppay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseDialog dialog;
                        // The balance is compared with the amount times 100, so for an amount of
                        // 30 a balance below 3000 shows the failure dialog instead of the password
                        // dialog.
                        if (AccountManager.get().getUser().getPlatform_currency() < PayActivity.this.payInfo.getAmount() * 100) {
                            CommonDialog mDialog = new CommonDialog(PayActivity.this, ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_fail_dialog_title"),
                                    ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_fail_dialog_content"), true);
                            dialog = mDialog;
                            mDialog.setLeftButtonText(ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_fail_dialog_btn"));
                            mDialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mDialog.dismiss();
                                }
                            });
                        } else {
                            // PayPasswdDialog carries the balance payment; on success a
                            // confirmation dialog opens whose button closes this page.
                            // notifyPayResult is not called on this path.
                            dialog = new PayPasswdDialog(PayActivity.this, PayActivity.this.payInfo, new PayPasswdDialog.PaySuccessListener() {
                                @Override
                                public void onPaySuccess() {
                                    CommonDialog mDialog = new CommonDialog(PayActivity.this, ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_dialog_title"),
                                            ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_dialog_content"), true);
                                    mDialog.setLeftButtonText(ResourceUtil.getString(PayActivity.getInstance(), "ppa_pay_dialog_btn"));
                                    mDialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mDialog.dismiss();
                                            finish();
                                        }
                                    });
                                    mDialog.show();
                                }
                            });
                        }
                        // Both branches assign dialog, so exactly one of the failure or password
                        // dialogs is shown per click.
                        dialog.show();
                    }
                });
            }
        }
    }

    // 支付结果回调到主流程
    public final void notifyPayResult(SDKCode code, String cpOrderId) {
        // If no listener is registered, the result is dropped; a null order id is sent as an empty
        // string.
        SdkListener ypSdkListener = SdkCore.get().getYPSdkListener();
        if (ypSdkListener != null) {
            ypSdkListener.onPay(code, cpOrderId == null ? "" : cpOrderId);
        }
    }

    // 拉起微信支付
    public final void openWechatPay(String payUrl) {
        // Targets the WeChat app by package; startActivity throws when no installed app handles
        // the intent, which leads to the web view fallback below.
        try {
            // 直接尝试拉起微信app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
            intent.setPackage("com.tencent.mm");
            startActivity(intent);

        } catch (Exception e) {
            LogUtil.e("拉起微信 App 失败: " + e.getMessage());
            // 1. 尝试使用内置WebView打开
            try {
                Intent intent = PayWebViewActivity.createIntent(this, payUrl, ResourceUtil.getString(instance, "ppa_pay_wx_title"));
                // payInfo is not null here, because startPay returns early without an order and
                // only then calls this.
                intent.putExtra("cpOrderId", payInfo.getCpOrderId());
                startActivity(intent);
                return;
            } catch (Exception e2) {
                // 忽略
            }
            // 2. 最后提示用户在微信中打开
            Toast.makeText(this, "无法打开支付链接，请在微信中打开", Toast.LENGTH_SHORT).show();
        }
    }

    public final boolean canPayAlipay(Context context) {
        // Returns true for any context, so the Alipay button always reaches startPay with bizType
        // 5.
        return true;
    }

    public final boolean canPayWechat(Context context) {
        return true;
    }


    /**
     * 退出提示
     */
    public final void showQuitDialog(Context context) {
        // The left button only dismisses and keeps the page open; the right button reports
        // CODE_CANCEL and closes the page. Titles resolve strings through instance, while the
        // buttons use the passed context.
        CommonDialog mDialog = new CommonDialog(PayActivity.this, ResourceUtil.getString(instance, "ppa_pay_quit_dialog_title"),
                ResourceUtil.getString(instance, "ppa_pay_quit_dialog_content"),
                false);
        mDialog.setLeftButtonText(ResourceUtil.getString(context, "ppa_pay_quit_dialog_btn1"));
        mDialog.setRightButtonText(ResourceUtil.getString(context, "ppa_pay_quit_dialog_btn2"));
        mDialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        mDialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                notifyPayResult(SDKCode.CODE_CANCEL, payInfo == null ? "" : payInfo.getCpOrderId());

                // The cancel result is sent before the page closes, so the listener hears about it
                // even if the user leaves quickly.
                finish();
                dialogInterface.dismiss();
            }
        });
        mDialog.show();

    }

    public static PayActivity getInstance() {
        // Can be null before the first onCreate, after finishInstance, or after this page's
        // onDestroy.
        return instance;
    }

    public static void finishInstance() {
        if (instance != null) {
            // instance is cleared here already, so the later onDestroy finds instance no longer
            // equal to itself and leaves it alone.
            instance.finish();
            instance = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps a late onDestroy of an older page from clearing a newer page that has
        // already replaced instance in its onCreate.
        if (instance == this) {
            instance = null;
        }
        LogUtil.d("PayActivity onDestroy");
    }


}
