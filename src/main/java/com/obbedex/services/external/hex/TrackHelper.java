/*
 * Sends analytics events for login, payment, account and game-session actions through static
 * methods. Each method builds a JSONObject of properties and passes it to TrackApiImpl.track with
 * a TrackDestination that picks the V1 channel, the V2 channel, or both (V3_BOTH). When the two
 * channels need different shapes, a shared property set is copied with copyJson, and each copy is
 * adjusted before two separate track calls. Tables built in the static initializer control how
 * super properties are split: keys sent only to V2, keys withheld from V2, and renames applied on
 * the V1 side. Logout durations depend on a start call storing an elapsedRealtime stamp in
 * timerStarts, which the matching logout method later removes to compute seconds.
 */
package com.obbedex.services.external.hex;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and timerStarts is the only mutable shared state; the lookup tables are
 * wrapped unmodifiable once at class load.
 */
public final class TrackHelper {

    // FCount 不接收的字段
    private static final Set<String> fcountExcludedKeys;
    // 只上报 FCount（V2）的字段
    private static final Set<String> fcountKeys;
    // 字段别名映射
    private static final Map<String, String> keyAliases;
    // 确认不需要映射的字段（这些字段保持原样上报）
    private static final Set<String> unmappedKeys;
    // 计时器开始时间
    private static final Map<String, Long> timerStarts = new ConcurrentHashMap<>();

    static {
        // vip_level is the only key withheld, and only the V2 dynamic provider in
        // registerSuperProperties reads this set. Event properties named vip_level, as in
        // trackFeedbackClick or buildUserInfo, are therefore not filtered by it.
        Set<String> excluded = new HashSet<>();
        excluded.add("vip_level");
        fcountExcludedKeys = Collections.unmodifiableSet(excluded);

        // In reportProperties, keys in this set go into the V2 static super properties only and
        // are left out of the V1 set entirely.
        Set<String> fc = new HashSet<>();
        fc.add("player_platform");
        fc.add("app_package");
        fc.add("app_name");
        fc.add("game_version");
        fc.add("player_fchannel");
        fc.add("player_product");
        fc.add("player_product_version");
        fcountKeys = Collections.unmodifiableSet(fc);

        // Renames apply on the V1 side only: reportProperties and the V1 dynamic provider replace
        // player_client_id with player_uuid and mumu_user_id with current_user_id, while V2 keeps
        // the original names.
        Map<String, String> ka = new HashMap<>();
        // 需要映射的字段
        ka.put("player_client_id", "player_uuid");
        ka.put("mumu_user_id", "current_user_id");
        keyAliases = Collections.unmodifiableMap(ka);

        // 确认不需要映射的字段
        Set<String> umk = new HashSet<>();
        // With this set empty, every key in reportProperties that is not in fcountKeys takes the
        // branch that writes to V2 and applies aliases. A key added here would go to V1 under its
        // own name and be left out of V2.
        unmappedKeys = Collections.unmodifiableSet(umk);
    }

    // ========== 私有辅助方法 ==========

    /**
     * 将整数分转换为元（保留2位小数）
     */
    private static double centsToYuan(int cents) {
        // Dividing in BigDecimal with scale 2 and HALF_UP keeps binary floating error out until
        // the final conversion. For example, 1999 becomes 19.99, 5 becomes 0.05, and a negative
        // input gives a negative result.
        BigDecimal amount = new BigDecimal(cents);
        BigDecimal yuan = amount.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
        return Double.parseDouble(yuan.toPlainString());
    }

    /**
     * 获取事件持续时间（秒）并清理计时器
     *
     * @param eventName 事件名称（与 startXxxLogout 中使用的 key 一致）
     * @return 持续时间（秒）
     */
    private static long popDurationSeconds(String eventName) {
        // remove takes the stamp out of the concurrent map, so each start is used by at most one
        // logout. A second logout without a new start finds no entry and reports 0.
        Long start = timerStarts.remove(eventName);
        if (start == null) {
            LogUtil2.logDebug("[TrackHelper] popDurationSec: no timer start for " + eventName + ", fallback duration=0");
            return 0L;
        }
        // elapsedRealtime is the same monotonic clock the start methods record with. max clamps a
        // negative difference to 0, and toSeconds truncates, so 2999 ms reports 2.
        long durationMillis = SystemClock.elapsedRealtime() - start;
        return TimeUnit.MILLISECONDS.toSeconds(Math.max(0L, durationMillis));
    }

    /**
     * 浅拷贝 JSONObject
     */
    private static JSONObject copyJson(JSONObject source) throws JSONException {
        // Copies top-level entries only, and a null source gives an empty object. Nested
        // JSONObject or JSONArray values stay shared with the source, but callers here only add or
        // rename top-level keys on the copy.
        JSONObject copy = new JSONObject();
        if (source == null) {
            return copy;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.put(key, source.opt(key));
        }
        return copy;
    }

    /**
     * The numeric id goes to V1 as its decimal string. The second id goes to V2 only when
     * non-null, so a null leaves the V2 user id as it was. Any exception, including one from the
     * first call, skips the V2 call and is only logged.
     */
    public static void setUserId(int userId, String obfuscatedId) {
        Log.w("[TrackHelper]", "setUserId: " + "sensorUserId=" + userId + ", " + "fcountObfId=" + obfuscatedId);
        try {
            // 只上报神策
            TrackApiImpl.getInstance().setUserId(String.valueOf(userId), TrackDestination.V1_SENSOR_ONLY);

            if (obfuscatedId != null) {
                TrackApiImpl.getInstance().setUserId(obfuscatedId, TrackDestination.V2_FCOUNT_ONLY);
            }
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * Failure details are added only when success is false, so a successful login never carries
     * error_code or login_failure_reason, whatever values are passed.
     */
    public static void trackLoginResult(int loginType, boolean success, int errorCode, String errorMessage, boolean isPrivacyAgreeAgain) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("login_method", loginType);
            properties.put("is_login_success", success);
            properties.put("is_privacy_agree_again", isPrivacyAgreeAgain);

            if (!success) {
                properties.put("error_code", errorCode);
                properties.put("login_failure_reason", errorMessage);
            }

            TrackApiImpl.getInstance().track("ReturnLoginResult", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    public static void trackScreenTime(long screenTime, long remainTime) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("screen_time", screenTime);
            properties.put("remain_time", remainTime);
            // Both values go to both channels unchanged, as raw longs with no unit conversion.
            TrackApiImpl.getInstance().track("ScreenTimeUpdate", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：PayApiCall
     *
     * @param activity              支付页面 Activity，用于提取商品类型等信息
     * @param payCode               支付状态码
     * @param payReason             失败原因（payCode 为 0 或不支持时使用）
     * @param isShowRetentionDialog 是否展示支付挽留弹窗
     */
    public static void trackPayApiCall(Activity activity, int payCode, String payReason, boolean isShowRetentionDialog) {
        String messageStr;
        boolean success;

        // Only code 1 counts as success. Codes 0 and any unlisted code report the caller's
        // payReason, while 2 and 3 replace it with fixed text. Unlisted codes are also logged as
        // errors but are still tracked.
        switch (payCode) {
            case 0:
                success = false;
                messageStr = payReason;
                break;
            case 1:
                success = true;
                messageStr = "支付成功";
                break;
            case 2:
                success = false;
                messageStr = "用户没有点击确认支付按钮";
                break;
            case 3:
                // 用户主动退出支付
                success = false;
                messageStr = "用户取消支付";
                break;
            default:
                LogUtil2.logError("pay code not supported");
                success = false;
                messageStr = payReason;
                break;
        }

        try {
            JSONObject params = new JSONObject();

            PayPageInfo pi;
            // A null activity skips the page lookup. Without page info, an order or a detail, the
            // event simply leaves out goods_type and the gift-card fields.
            if (activity == null) {
                pi = null;
            } else {
                pi = PageManager.getInstance().getPayPageInfo(activity);
            }

            // 如果有商品详情，添加商品信息
            if (pi != null) {
                GoodsOrder order = pi.getGoodsOrder();
                if (order != null) {
                    GoodsOrder.GoodsDetail detail = order.getGoodsDetail();
                    if (detail != null) {
                        params.put("goods_type", detail.goodsType);
                    }

                    int payMode = order.getPayMode();
                    int giftCardRebatePrice = order.getGiftCardRebatePrice();
                    // Gift-card fields are written only when payMode is 3 and the rebate is
                    // positive. The rebate is held in cents and reported in yuan, so 1250 becomes
                    // 12.5. has_selected_gift_card is absent entirely when there is no order.
                    if (payMode == 3 && giftCardRebatePrice > 0) {
                        params.put("has_selected_gift_card", true);
                        params.put("gift_card_rebate_price", centsToYuan(giftCardRebatePrice));
                    } else {
                        params.put("has_selected_gift_card", false);
                    }
                }
            }

            params.put("is_call_successful", success);
            params.put("call_fail_reason", messageStr);

            // The two channels name the retention flag differently, so each gets its own copy of
            // the shared params: has_pay_retention for V1, is_retention_page for V2. Adding to one
            // copy does not touch the other.
            JSONObject sensorEvent = copyJson(params);
            sensorEvent.put("has_pay_retention", isShowRetentionDialog);

            JSONObject fcountEvent = copyJson(params);
            fcountEvent.put("is_retention_page", isShowRetentionDialog);

            TrackApiImpl.getInstance().track("PayApiCall", sensorEvent, TrackDestination.V1_SENSOR_ONLY);
            TrackApiImpl.getInstance().track("PayApiCall", fcountEvent, TrackDestination.V2_FCOUNT_ONLY);

        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：Mu币充值
     *
     * @param activity   充值页面 Activity（当前未使用）
     * @param goodsOrder 当前订单对象，内部包含 {@link GoodsOrder.GoodsDetail}
     */
    public static void trackMuCoinRecharge(Activity activity, GoodsOrder goodsOrder) {
        // Nothing is tracked when the order or its detail is null; both checks happen before any
        // JSON is built.
        if (goodsOrder == null) {
            return;
        }
        GoodsOrder.GoodsDetail goodsDetail = goodsOrder.getGoodsDetail();
        if (goodsDetail == null) {
            return;
        }

        try {
            JSONObject properties = new JSONObject();
            properties.put("goods_type", goodsDetail.goodsType);
            properties.put("recharge_order_id", goodsDetail.orderId);
            // activity_name is assembled from the coin fields; for example, rechargeCoin 60 and
            // freeCoin 6 give 充值60Mu币送6Mu币.
            properties.put("activity_name", "充值" + goodsDetail.rechargeCoin + "Mu币" + "送" + goodsDetail.freeCoin + "Mu币");
            properties.put("total_coin", goodsDetail.rechargeCoin + goodsDetail.freeCoin);
            properties.put("free_coin", goodsDetail.freeCoin);
            properties.put("recharge_choice_id", goodsDetail.productId);
            properties.put("coin_balance", goodsDetail.coinBalance);
            properties.put("custom_recharge_amount", goodsDetail.customRechargeAmount);

            // sumMoney is a decimal string; parseAmount turns it into a two-place double and falls
            // back to 0.0 for null, empty or unparsable text.
            double sumRechargeAmount = parseAmount(goodsDetail.sumMoney);
            properties.put("sum_recharge_amount", sumRechargeAmount);
            properties.put("client_env", "sdk");

            // 使用 V3_BOTH 同时上报神策和 FCount
            TrackApiImpl.getInstance().track("MuCoinRecharge", properties, TrackDestination.V3_BOTH);

        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：PayPageView
     */
    public static void trackPayPageView(Activity activity, String productId, String productName) {
        try {
            JSONObject properties = new JSONObject();

            // Uses the same page lookup as trackPayApiCall: goods_type appears only when page
            // info, order and detail all exist. productId and productName come from the caller,
            // not from the order.
            PayPageInfo pi;
            if (activity == null) {
                pi = null;
            } else {
                pi = PageManager.getInstance().getPayPageInfo(activity);
            }
            if (pi != null) {
                GoodsOrder order = pi.getGoodsOrder();
                if (order != null) {
                    GoodsOrder.GoodsDetail detail = order.getGoodsDetail();
                    if (detail != null) {
                        properties.put("goods_type", detail.goodsType);
                    }
                }
            }
            properties.put("product_id", productId);
            properties.put("product_name", productName);
            TrackApiImpl.getInstance().track("PayPageView", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    // ========== 初始化与配置 ==========

    public static void initSensors(Activity context, JSONObject initialProperties, TrackApi.SuperPropertiesProvider propertiesProvider) {
        // init and startTracking run before the static and dynamic super properties are
        // registered. An exception in init, setLogEnabled or startTracking skips both
        // registrations; the two registration methods catch and log their own failures.
        try {
            TrackApiImpl api = TrackApiImpl.getInstance();
            api.init(context);
            api.setLogEnabled(true);
            api.startTracking(context);

            reportProperties(initialProperties);
            registerSuperProperties(propertiesProvider);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    // ========== 业务事件埋点 ==========

    /**
     * 埋点：进入Mu币支付密码输入
     *
     * @param activity        活动对象
     * @param isInputPassword 是否输入密码
     */
    public static void trackPasswordPayEnter(Activity activity, boolean isInputPassword) {
        try {
            JSONObject properties = new JSONObject();

            // goods_type is added only when the activity has page info with an order and a detail;
            // the event is sent to V1 only.
            if (activity != null) {
                PayPageInfo pi = PageManager.getInstance().getPayPageInfo(activity);
                if (pi != null) {
                    GoodsOrder order = pi.getGoodsOrder();
                    if (order != null) {
                        GoodsOrder.GoodsDetail detail = order.getGoodsDetail();
                        if (detail != null) {
                            properties.put("goods_type", detail.goodsType);
                        }
                    }
                }
            }

            properties.put("is_input_password", isInputPassword);
            TrackApiImpl.getInstance().track("EnterMuCoinPayPassword", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：加载二维码
     *
     * @param activity    页面对象
     * @param loadSuccess 二维码加载是否成功
     * @param qrType      图片种类
     */
    public static void trackQrCodeLoading(Activity activity, boolean loadSuccess, String qrType) {
        try {
            JSONObject properties = new JSONObject();

            // Same goods_type lookup as trackPasswordPayEnter. qrType is passed through as given,
            // so a null leaves the key out, since org.json's put removes a key on null.
            if (activity != null) {
                PayPageInfo pi = PageManager.getInstance().getPayPageInfo(activity);
                if (pi != null) {
                    GoodsOrder order = pi.getGoodsOrder();
                    if (order != null) {
                        GoodsOrder.GoodsDetail detail = order.getGoodsDetail();
                        if (detail != null) {
                            properties.put("goods_type", detail.goodsType);
                        }
                    }
                }
            }

            properties.put("is_load_qr_success", loadSuccess);
            properties.put("qr_type", qrType);

            TrackApiImpl.getInstance().track("QRCodeLoading", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    public static void bindWebView(Context context, WebView webView, boolean changeUA) {
        try {
            // Delegates to showUpWebView; any exception, including one from getInstance, is logged
            // and not rethrown.
            TrackApiImpl.getInstance().showUpWebView(context, webView, changeUA);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点:页面挽留取消挽留
     */
    public static void cancelPayRetention(PayRetentionInfo retentionInfo) {
        // Shares trackPayRetention with confirmPayRetention and showPayRetentionPage; only the
        // event name differs.
        trackPayRetention("CancelPayRetention", retentionInfo);
    }

    /**
     * 埋点：CloseGoodsInfoPage
     */
    public static void trackCloseGoodsInfo(GoodsOrder goodsOrder) {
        if (goodsOrder == null) {
            return;
        }
        GoodsOrder.GoodsDetail goodsDetail = goodsOrder.getGoodsDetail();
        if (goodsDetail == null) {
            return;
        }
        try {
            // The same three fields go out twice: as a JSONObject to both channels and as a
            // HashMap through EventReporter. The catch is on Exception, so a failure in the first
            // call also skips the EventReporter report.
            JSONObject properties = new JSONObject();
            properties.put("goods_type", goodsDetail.goodsType);
            properties.put("product_id", goodsDetail.productId);
            properties.put("product_name", goodsDetail.productName);
            TrackApiImpl.getInstance().track("CloseGoodsInfoPage", properties, TrackDestination.V3_BOTH);

            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("goods_type", goodsDetail.goodsType);
            paramsMap.put("product_id", goodsDetail.productId);
            paramsMap.put("product_name", goodsDetail.productName);
            EventReporter.report("CloseGoodsInfoPage", paramsMap);

        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：InGameMixPaymentOrder
     */
    public static void trackMixPayment(GoodsOrder goodsOrder, PaymentMethod paymentMethod, int payCode) {
        if (goodsOrder == null) {
            return;
        }
        // A null order, payCode 2 or a missing detail all return before building properties, so
        // those cases produce no event.
        if (payCode == 2) {
            return;
        }
        GoodsOrder.GoodsDetail goodsDetail = goodsOrder.getGoodsDetail();
        if (goodsDetail == null) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("goods_type", goodsDetail.goodsType);
            properties.put("order_id", goodsDetail.orderId);
            properties.put("product_type", "混合支付现金支付");
            double sumAmount = parseAmount(goodsDetail.sumMoney);
            properties.put("pay_sum_money", sumAmount);
            properties.put("pay_money", parseAmount(goodsDetail.sumMoney));
            properties.put("is_coupon", false);
            // With a null paymentMethod, the payment_method key is left out rather than sent
            // empty.
            if (paymentMethod != null) {
                properties.put("payment_method", paymentMethod.getName());
            }
            TrackApiImpl.getInstance().track("InGameMixPaymentOrder", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：InGamePaymentOrder
     */
    public static void trackInGamePayment(GoodsOrder goodsOrder, PaymentMethod paymentMethod, int payCode, String paymentMode, String sdkCoinState) {
        if (goodsOrder == null) {
            return;
        }
        // Uses the same early returns as trackMixPayment: no event for a null order, payCode 2 or
        // a missing detail.
        if (payCode == 2) {
            return;
        }
        GoodsOrder.GoodsDetail goodsDetail = goodsOrder.getGoodsDetail();
        if (goodsDetail == null) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("goods_type", goodsDetail.goodsType);
            properties.put("order_id", goodsDetail.orderId);
            properties.put("product_type", "新版本消费默认值,包含平台币消费");
            properties.put("use_pay_mode", paymentMode);
            double sumAmount = parseAmount(goodsDetail.sumMoney);
            properties.put("pay_sum_money", sumAmount);
            int payMode = goodsOrder.getPayMode();
            CouponData.CouponInfo2 couponInfo = goodsOrder.getSelectedCoupon();
            int sumMoneyCent = goodsDetail.sumMoneyCent;
            int giftCardRebatePrice = goodsOrder.getGiftCardRebatePrice();
            int platformCoinBalance = goodsOrder.getPlatformCoinBalance();

            // 计算支付金额和抵扣金额
            boolean hasGiftRebate = payMode == 3 && giftCardRebatePrice > 0;
            boolean isCouponSelected = payMode == 0;
            boolean isSdkCoinSelected = payMode == 1;
            // A coupon counts only when payMode is 0, the method is not SDKCOINPAY, a coupon is
            // selected and its par value is non-zero. If any of these fails, is_coupon is false
            // and the coupon name, id from this branch and par value are left out.
            boolean isCouponPay = isCouponSelected
                    && PaymentMethod.SDKCOINPAY != paymentMethod
                    && couponInfo != null
                    && couponInfo.getCouponPar() != 0;

            int payAmountCent;
            int deductFreeAmountCent;
            // Branches are checked in the order coupon, gift card, platform coin, cash. Their
            // payModes (0, 3, 1) are distinct, so at most one of the first three can match. The
            // coupon branch uses the coupon's own deduct and should-pay amounts rather than
            // sumMoneyCent.
            if (isCouponPay) {
                // 优惠券支付
                deductFreeAmountCent = couponInfo.getDeductPrice();
                payAmountCent = couponInfo.getShouldPay();
            } else if (hasGiftRebate) {
                // 礼品卡返利支付
                deductFreeAmountCent = Math.min(giftCardRebatePrice, sumMoneyCent);
                payAmountCent = Math.max(0, sumMoneyCent - deductFreeAmountCent);
            } else if (isSdkCoinSelected) {
                // 平台币抵扣
                deductFreeAmountCent = Math.min(platformCoinBalance, sumMoneyCent);
                payAmountCent = sumMoneyCent - deductFreeAmountCent;
            } else {
                // 现金支付
                deductFreeAmountCent = 0;
                payAmountCent = sumMoneyCent;
            }

            // Amounts stay in cents through the branches and are converted only here, so 700
            // becomes 7.0 and 0 becomes 0.0.
            properties.put("pay_money", centsToYuan(payAmountCent));
            properties.put("pay_free_money", centsToYuan(deductFreeAmountCent));

            // 优惠券信息
            properties.put("is_coupon", isCouponPay);
            if (isCouponPay) {
                properties.put("coupon_name", couponInfo.getCouponName());
                properties.put("coupon_id", couponInfo.getCouponId());
                properties.put("par_value", centsToYuan(couponInfo.getCouponPar()));
            }

            // When a valid coupon exists and one is selected, coupon_id is written from
            // getSelectedCoupon even if isCouponPay was false. A coupon that was selected but not
            // used for payment therefore still yields coupon_id while is_coupon stays false.
            boolean hasValid = goodsOrder.hasValidCoupon();
            properties.put("has_valid_coupon", hasValid);
            if (hasValid) {
                if (goodsOrder.getSelectedCoupon() != null) {
                    properties.put("coupon_id", goodsOrder.getSelectedCoupon().getCouponId());
                }
            }

            // 平台币状态和支付方式
            properties.put("current_sdk_coin_state", sdkCoinState);
            String paymentMethodName;
            // When platform coin is chosen and the balance covers the full amount, payment_method
            // is set to SDKCOINPAY whatever method was passed. Otherwise the passed method is
            // used, and a null method leaves the key out.
            if (isSdkCoinSelected && platformCoinBalance >= sumMoneyCent) {
                // 平台币余额足够全额支付时使用SDKCOINPAY
                paymentMethodName = PaymentMethod.SDKCOINPAY.getName();
                properties.put("payment_method", paymentMethodName);
            } else if (paymentMethod != null) {
                // 其他情况（包括优惠券支付）使用实际传入的paymentMethod
                paymentMethodName = paymentMethod.getName();
                properties.put("payment_method", paymentMethodName);
            }
            properties.put("client_env", "sdk");

            // 礼品卡返利
            if (payMode == 3 && giftCardRebatePrice > 0) {
                properties.put("has_selected_gift_card", true);
                properties.put("gift_card_rebate_price", centsToYuan(giftCardRebatePrice));
            } else {
                properties.put("has_selected_gift_card", false);
            }

            // V1 keeps the shared names. The V2 copy renames coupon_id to user_coupon_id and
            // order_id to game_order_id, and adds is_retention_page. Working on separate copies
            // keeps these changes out of the V1 object.
            JSONObject sensorProperties = copyJson(properties);
            JSONObject fcountProperties = copyJson(properties);

            // has() is false for absent keys, so the rename runs only when coupon_id was written
            // above. Removing before putting ensures the V2 copy never holds both names.
            if (fcountProperties.has("coupon_id")) {
                Object v = fcountProperties.remove("coupon_id");
                fcountProperties.put("user_coupon_id", v);
            }
            if (fcountProperties.has("order_id")) {
                Object v = fcountProperties.remove("order_id");
                fcountProperties.put("game_order_id", v);
            }
            fcountProperties.put("is_retention_page", goodsOrder.isRetentionPage());

            TrackApiImpl.getInstance().track("InGamePaymentOrder", sensorProperties, TrackDestination.V1_SENSOR_ONLY);
            TrackApiImpl.getInstance().track("InGamePaymentOrder", fcountProperties, TrackDestination.V2_FCOUNT_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：ConfirmPayGoodsInfo
     */
    public static void trackConfirmPayGoods(GoodsOrder goodsOrder, boolean hasPayRetention) {
        if (goodsOrder == null) {
            return;
        }
        GoodsOrder.GoodsDetail goodsDetail = goodsOrder.getGoodsDetail();
        if (goodsDetail == null) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("goods_type", goodsDetail.goodsType);
            // Sent to V1 and then to EventReporter with the same two fields. An exception in the
            // first call skips the second, because a single catch covers both.
            properties.put("has_pay_retention", hasPayRetention);
            TrackApiImpl.getInstance().track("ConfirmPayGoodsInfo", properties, TrackDestination.V1_SENSOR_ONLY);

            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("goods_type", goodsDetail.goodsType);
            paramsMap.put("has_pay_retention", hasPayRetention);
            EventReporter.report("ConfirmPayGoodsInfo", paramsMap);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    public static void registerSuperProperties(TrackApi.SuperPropertiesProvider propertiesProvider) {
        // A null provider registers nothing on either channel.
        if (propertiesProvider == null) {
            return;
        }

        try {
            // Wraps the caller's provider in one wrapper per channel. Each wrapper calls
            // getDynamicSuperProperties itself, so the two channels derive their values from
            // separate calls rather than a shared result.
            TrackApi.SuperPropertiesProvider sensorProvider = new TrackApi.SuperPropertiesProvider() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    try {
                        // A null from the caller passes through as null. Otherwise, keys found in
                        // keyAliases are renamed and all others kept, so {player_client_id: "a",
                        // x: 1} becomes {player_uuid: "a", x: 1}. Exceptions are logged and yield
                        // null.
                        JSONObject superProperties = propertiesProvider.getDynamicSuperProperties();
                        if (superProperties == null) {
                            return null;
                        }
                        // 没有别名映射时直接返回
                        if (keyAliases.isEmpty()) {
                            // Returns the caller's own object rather than a copy, so the renaming
                            // loop below only ever builds a new object.
                            return superProperties;
                        }
                        // 使用别名映射替换 key，保持所有原始字段
                        JSONObject sensorProperties = new JSONObject();
                        Iterator<String> keys = superProperties.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String mappedKey = keyAliases.containsKey(key) ? keyAliases.get(key) : key;
                            // If the input holds both a key and its alias target, whichever comes
                            // later in iteration wins, and JSONObject does not define key order.
                            sensorProperties.put(mappedKey, superProperties.opt(key));
                        }
                        return sensorProperties;
                    } catch (Exception ex) {
                        LogUtil2.logException(ex);
                        return null;
                    }
                }
            };
            TrackApiImpl.getInstance().registerDynamicSuperProperties(sensorProvider, TrackDestination.V1_SENSOR_ONLY);

            TrackApi.SuperPropertiesProvider fcountProvider = new TrackApi.SuperPropertiesProvider() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    try {
                        JSONObject superProperties = propertiesProvider.getDynamicSuperProperties();
                        if (superProperties == null) {
                            return null;
                        }
                        // Drops keys in fcountExcludedKeys and keeps names unchanged. fcountKeys
                        // plays no part here, so keys reserved for V2 in reportProperties still
                        // reach V1 through the dynamic wrapper.
                        JSONObject filtered = new JSONObject();
                        Iterator<String> keys = superProperties.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (fcountExcludedKeys.contains(key)) continue;
                            filtered.put(key, superProperties.opt(key));
                        }
                        return filtered;
                    } catch (Exception ex) {
                        LogUtil2.logException(ex);
                        return null;
                    }
                }
            };
            TrackApiImpl.getInstance().registerDynamicSuperProperties(fcountProvider, TrackDestination.V2_FCOUNT_ONLY);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：输入完成密码事件
     */
    public static void trackPasswordInput(String codeType, int passwordLength) {
        try {
            // Only the type and the length are sent, never the entered text.
            JSONObject properties = new JSONObject();
            properties.put("password_type", codeType);
            properties.put("password_length", passwordLength);

            TrackApiImpl.getInstance().track("PasswordInput", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：FeedBackEntryClick 反馈入口点击
     */
    public static void trackFeedbackClick(String fbEntry, int vipLevel, String type) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("fb_entry", fbEntry);
            // vip_level goes to both channels here, because the exclusion set filters only dynamic
            // super properties.
            properties.put("vip_level", vipLevel);
            properties.put("type", type);
            TrackApiImpl.getInstance().track("FeedBackEntryClick", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    private static void trackPayRetention(String name, PayRetentionInfo retentionInfo) {
        // Null info sends nothing. Like trackCloseGoodsInfo, it reports to V1 and then to
        // EventReporter under the same name, and an exception in the first call stops the second.
        if (retentionInfo == null) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("pay_retention_type", retentionInfo.retentionType);
            TrackApiImpl.getInstance().track(name, properties, TrackDestination.V1_SENSOR_ONLY);

            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("pay_retention_type", retentionInfo.retentionType);
            EventReporter.report(name, paramsMap);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    public static void trackFunctionButton(String buttonPageType, String buttonType) {
        try {
            JSONObject properties = new JSONObject();
            // Shares the FunctionButtonClick event name with trackAccountButtonClick but sends the
            // page type as button_page_type, where that method uses resource.
            properties.put("button_page_type", buttonPageType);
            properties.put("button_type", buttonType);
            TrackApiImpl.getInstance().track("FunctionButtonClick", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：GameEventInfo
     */
    public static void trackRoleEvent(String eventType, String accountId, String roleId, String roleName, long roleLevel, String serverId, String serverName, String roleType, String roleVipName, long rolePower, long roleVipLevel, long pCoinBalance) {
        try {
            // Several parameters go out under other names: roleVipName as party_name, rolePower as
            // power_num, roleVipLevel as game_vip_level and pCoinBalance as game_money. Sending is
            // delegated to trackGameEventInfo, which sends to both channels.
            JSONObject properties = new JSONObject();
            properties.put("event_type", eventType);
            properties.put("account_id", accountId);
            properties.put("role_id", roleId);
            properties.put("role_name", roleName);
            properties.put("role_level", roleLevel);
            properties.put("server_id", serverId);
            properties.put("server_name", serverName);
            properties.put("role_type", roleType);
            properties.put("party_name", roleVipName);
            properties.put("power_num", rolePower);
            properties.put("game_vip_level", roleVipLevel);
            properties.put("game_money", pCoinBalance);

            trackGameEventInfo(properties);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    public static void trackAccountButtonClick(String buttonPageType, String buttonType, boolean isRemember) {
        try {
            JSONObject properties = new JSONObject();
            // The page type is stored under resource rather than button_page_type, so the two
            // FunctionButtonClick variants differ in that key.
            properties.put("resource", buttonPageType);
            properties.put("button_type", buttonType);
            properties.put("is_remember_account", isRemember);
            TrackApiImpl.getInstance().track("FunctionButtonClick", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    public static void trackWechatCodeLoad(boolean isSuccess, String loadFailReason) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("is_load_success", isSuccess);
            // load_failure_reason is added only on failure with non-empty text; TextUtils.isEmpty
            // treats null as empty, so a null reason is skipped.
            if (!isSuccess && !TextUtils.isEmpty(loadFailReason)) {
                properties.put("load_failure_reason", loadFailReason);
            }
            TrackApiImpl.getInstance().track("ObtainWechatVerificationCode", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：发送心跳包触发间隔
     */
    public static void trackHeartbeat(int triggerInterval) {
        try {
            JSONObject properties = new JSONObject();
            // The interval is sent as a raw int; no unit is applied or checked here.
            properties.put("trigger_interval", triggerInterval);
            TrackApiImpl.getInstance().track("heartbeat", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    public static void trackLoginPageView(int pageType, String pageTitle) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("page_type", pageType);
            properties.put("page_title", pageTitle);
            TrackApiImpl.getInstance().track("LoginPageView", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点::页面挽留确认挽留
     */
    public static void confirmPayRetention(PayRetentionInfo retentionInfo) {
        // Sends ConfirmPayRetention with the same pay_retention_type payload as the other
        // retention events.
        trackPayRetention("ConfirmPayRetention", retentionInfo);
    }

    public static void trackFunctionPageView(String pageType) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("function_page_type", pageType);
            TrackApiImpl.getInstance().track("FunctionPageView", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    public static void trackButtonClick(String buttonPageType, String buttonType) {
        // Always passes true for isRemember, so the event carries resource and
        // is_remember_account=true instead of the button_page_type key that trackFunctionButton
        // uses.
        trackAccountButtonClick(buttonPageType, buttonType, true);
    }

    /**
     * 埋点：ReportProperties （双通道上报）
     */
    public static void reportProperties(JSONObject props) {
        // A null input sets nothing on either channel. Otherwise both registerStaticSuperProperties
        // calls run, even with empty objects.
        if (props == null) {
            return;
        }

        try {
            // Splits one flat property set into two static super property sets. For each non-null
            // value, a key in fcountKeys goes to V2 only; any other key goes to V2 under its own
            // name and to V1 under its alias, if one exists. For example, {app_name: "x",
            // mumu_user_id: 7, k: 1} yields V1 {current_user_id: 7, k: 1} and V2 {app_name: "x",
            // mumu_user_id: 7, k: 1}.
            JSONObject sensorProperties = new JSONObject();
            JSONObject fcountProperties = new JSONObject();

            Iterator<String> keys = props.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = props.opt(key);
                // JSONObject.NULL is a non-null sentinel, so explicit JSON nulls are not skipped
                // by this check and are forwarded like any other value.
                if (value == null) {
                    continue;
                }
                if (fcountKeys.contains(key)) {
                    fcountProperties.put(key, value);
                    continue;
                }
                if (!unmappedKeys.contains(key)) {
                    fcountProperties.put(key, value);
                    String targetKey = keyAliases.containsKey(key) ? keyAliases.get(key) : key;
                    if (targetKey == null) {
                        continue;
                    }
                    key = targetKey;
                }
                sensorProperties.put(key, value);
            }

            TrackApiImpl.getInstance().registerStaticSuperProperties(sensorProperties, TrackDestination.V1_SENSOR_ONLY);
            TrackApiImpl.getInstance().registerStaticSuperProperties(fcountProperties, TrackDestination.V2_FCOUNT_ONLY);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    // ========== 账号登录相关埋点 ==========

    /**
     * 构建用户信息（用于 GameLogout）
     */
    private static JSONObject buildUserInfo() throws JSONException {
        JSONObject userInfo = new JSONObject();
        // logout_type is always present as an empty string. vip_level, mumu_user_id and
        // game_user_id are added only when the current user, its VIP info or the current account's
        // game uid are available. These are event properties, so the keyAliases rename of
        // mumu_user_id does not apply to them.
        userInfo.put("logout_type", "");

        UserManager manager = UserManager.getInstance();
        UserInfo2 currentUser = manager.getUserInfo(manager.getCurrentUid());

        if (currentUser != null && currentUser.getVipInfo() != null) {
            userInfo.put("vip_level", currentUser.getVipInfo().getLevel());
        }
        if (currentUser != null) {
            userInfo.put("mumu_user_id", currentUser.getUid());
        }

        if (manager.getCurrentAccount() != null && !TextUtils.isEmpty(manager.getCurrentAccount().getGameUid())) {
            userInfo.put("game_user_id", manager.getCurrentAccount().getGameUid());
        }
        return userInfo;
    }

    /**
     * 历史账号切换埋点
     *
     * @param userId 要切换到的用户ID
     */
    public static void trackHistoryAccountSwitch(int userId) {
        try {
            JSONObject properties = new JSONObject();
            // The int id is stored as a number under switch_user_id and sent to V1 only.
            properties.put("switch_user_id", userId);
            TrackApiImpl.getInstance().track("HistoryAccountClick", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点::展示支付前挽留弹框
     */
    public static void showPayRetentionPage(PayRetentionInfo retentionInfo) {
        // Sends ShowPayRetentionPage through the shared retention helper; a null info sends
        // nothing.
        trackPayRetention("ShowPayRetentionPage", retentionInfo);
    }

    /**
     * 埋点：解绑手机号成功
     *
     * @param originalPhoneNumber 要解绑的原手机号
     */
    public static void trackUnbindPhone(String originalPhoneNumber) {
        try {
            JSONObject properties = new JSONObject();
            // The phone number is forwarded as given to both channels, with no formatting or
            // masking here.
            properties.put("original_mobile", originalPhoneNumber);
            TrackApiImpl.getInstance().track("UnbindPhoneNumber", properties, TrackDestination.V3_BOTH);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：GameEventInfo
     *
     * @param properties 要上报的属性
     */
    public static void trackGameEventInfo(JSONObject properties) {
        try {
            // Catches Throwable, so errors from the tracking call are logged rather than thrown.
            // The caller's object is passed as is, with no copy.
            TrackApiImpl.getInstance().track("GameEventInfo", properties, TrackDestination.V3_BOTH);
        } catch (Throwable e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 开始游戏退出埋点计时 应在游戏启动时调用
     */
    public static void startGameLogout() {
        try {
            // Records the start in two places: timerStarts for the duration computed here and
            // trackTimerStart for the API's own timer. Calling it again before logout overwrites
            // the earlier stamp, so the duration counts from the latest start.
            timerStarts.put("GameLogout", SystemClock.elapsedRealtime());
            TrackApiImpl.getInstance().trackTimerStart("GameLogout");
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 开始屏幕时间退出埋点计时
     */
    public static void startScreenTimeLogout() {
        try {
            // Pairs with trackScreenTimeLogout under the same key; as with GameLogout, a repeated
            // start replaces the previous stamp.
            timerStarts.put("ScreenTimeLogout", SystemClock.elapsedRealtime());
            TrackApiImpl.getInstance().trackTimerStart("ScreenTimeLogout");
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：验证码
     */
    public static void trackVerificationCode(String type) {
        try {
            JSONObject properties = new JSONObject();
            String codeType;
            // A null type maps to an empty string, so the string switch does not throw. Each
            // listed value passes through unchanged, and anything else, including empty, becomes
            // unknown.
            switch (type != null ? type : "") {
                case "login":
                    codeType = "login";
                    break;
                case "psw_change":
                    codeType = "psw_change";
                    break;
                case "mobi_change":
                    codeType = "mobi_change";
                    break;
                case "pay_psw_change":
                    codeType = "pay_psw_change";
                    break;
                case "weixin_bind":
                    codeType = "weixin_bind";
                    break;
                default:
                    codeType = "unknown";
                    break;
            }
            properties.put("verification_code_type", codeType);
            // The validity is always the string 120, independent of the type argument.
            properties.put("verification_code_validity", "120");

            TrackApiImpl.getInstance().track("VerificationFlush", properties, TrackDestination.V1_SENSOR_ONLY);
        } catch (JSONException e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：FloatingBallClick
     */
    public static void trackFloatingBallClick() {
        // Passes null properties and has no catch here, so any exception from the tracking API
        // reaches the caller.
        TrackApiImpl.getInstance().track("FloatingBallClick", null, TrackDestination.V3_BOTH);
    }

    /**
     * 埋点：GameLaunch 游戏启动埋点
     */
    public static void trackGameLaunch() {
        // Starts the GameLogout timer before sending GameLaunch, which gives trackGameLogout a
        // start stamp. A failure in startGameLogout is logged inside it, and launch is still
        // tracked.
        startGameLogout(); // 触发游戏退出计时flag
        TrackApiImpl.getInstance().track("GameLaunch", null, TrackDestination.V3_BOTH);
    }

    /**
     * 埋点：GameLogout 游戏退出埋点
     */
    public static void trackGameLogout() {
        try {
            // The API's own timer is ended with the user info first. Then a separate V2 event gets
            // event_duration on a copy, so the object passed to trackTimerEnd does not gain that
            // key. popDurationSeconds removes the stamp, so a second logout without a new start
            // reports 0.
            JSONObject userInfo = buildUserInfo();
            TrackApiImpl.getInstance().trackTimerEnd("GameLogout", userInfo);

            long duration = popDurationSeconds("GameLogout");

            JSONObject fcountProperties = copyJson(userInfo);
            fcountProperties.put("event_duration", duration); // 上报duration
            TrackApiImpl.getInstance().track("GameLogout", fcountProperties, TrackDestination.V2_FCOUNT_ONLY);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 埋点：ScreenTimeLogout 屏幕时间退出埋点
     */
    public static void trackScreenTimeLogout() {
        try {
            // trackTimerEnd is called without properties. The V2 event carries
            // screen_time_duration in whole seconds, or 0 if startScreenTimeLogout was not called
            // first.
            TrackApiImpl.getInstance().trackTimerEnd("ScreenTimeLogout");

            long duration = popDurationSeconds("ScreenTimeLogout");

            JSONObject properties = new JSONObject();
            properties.put("screen_time_duration", duration);

            TrackApiImpl.getInstance().track("ScreenTimeLogout", properties, TrackDestination.V2_FCOUNT_ONLY);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    private static double parseAmount(String amount) {
        // Null or empty input returns 0.0 without logging; only unparsable text reaches the logged
        // fallback below.
        if (amount == null || amount.isEmpty()) {
            return 0.0;
        }
        try {
            BigDecimal decimal = new BigDecimal(amount);
            // Rounds to two places with HALF_UP, so "12.345" gives 12.35 and "6" gives 6.0. Text
            // such as "abc" throws NumberFormatException, which is logged and gives 0.0.
            decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
            return Double.parseDouble(decimal.toPlainString());
        } catch (NumberFormatException e) {
            LogUtil2.logException(e);
            return 0.0;
        }
    }
}
