package com.obbedex.services.external.hex;

/** An order on the pay page. Amounts are in cents unless named otherwise. */
public class GoodsOrder {

    /** The goods being bought. */
    public static class GoodsDetail {
        public int goodsType;
        public String orderId;
        public String productId;
        public String productName;
        public int rechargeCoin;
        public int freeCoin;
        public int coinBalance;
        public int customRechargeAmount;
        /** Amount in yuan as text, e.g. "6.00". */
        public String sumMoney;
        public int sumMoneyCent;
    }

    public GoodsDetail goodsDetail;
    /** 0 = coupon or cash, 1 = platform coin, 3 = gift card. */
    public int payMode;
    public int giftCardRebatePrice;
    public int platformCoinBalance;
    public CouponData.CouponInfo2 selectedCoupon;
    public boolean validCoupon;
    public boolean retentionPage;

    public GoodsDetail getGoodsDetail() {
        return goodsDetail;
    }

    public int getPayMode() {
        return payMode;
    }

    public int getGiftCardRebatePrice() {
        return giftCardRebatePrice;
    }

    public int getPlatformCoinBalance() {
        return platformCoinBalance;
    }

    public CouponData.CouponInfo2 getSelectedCoupon() {
        return selectedCoupon;
    }

    public boolean hasValidCoupon() {
        return validCoupon;
    }

    public boolean isRetentionPage() {
        return retentionPage;
    }
}
