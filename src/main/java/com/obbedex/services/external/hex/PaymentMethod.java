package com.obbedex.services.external.hex;

/** How an order is paid; getName() is the name reported to tracking. */
public enum PaymentMethod {
    SDKCOINPAY("平台币支付");

    private final String name;

    PaymentMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
