/*
 * Plain holder for the pay page's coupon data; its one nested type, CouponInfo2, describes a
 * single coupon with amounts in cents, set by field and read through getters.
 */
package com.obbedex.services.external.hex;

/** Coupon data of the pay page. */
public class CouponData {

    /** One coupon; amounts in cents. */
    public static class CouponInfo2 {
        public String couponId;
        public String couponName;
        public int couponPar;
        public int deductPrice;
        public int shouldPay;

        public String getCouponId() {
            return couponId;
        }

        public String getCouponName() {
            return couponName;
        }

        public int getCouponPar() {
            return couponPar;
        }

        public int getDeductPrice() {
            return deductPrice;
        }

        public int getShouldPay() {
            return shouldPay;
        }
    }
}
