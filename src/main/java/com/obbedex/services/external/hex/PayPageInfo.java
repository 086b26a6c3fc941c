/*
 * Wraps the GoodsOrder of one pay page; the reference is final and set only by the constructor.
 */
package com.obbedex.services.external.hex;

/** State of one pay page. */
public class PayPageInfo {

    private final GoodsOrder goodsOrder;

    public PayPageInfo(GoodsOrder goodsOrder) {
        this.goodsOrder = goodsOrder;
    }

    public GoodsOrder getGoodsOrder() {
        return goodsOrder;
    }
}
