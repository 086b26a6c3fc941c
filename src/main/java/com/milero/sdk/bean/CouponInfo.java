package com.milero.sdk.bean;

/**
 * A voucher of the user_coupon_list answer: price off an order of at least condition (yuan).
 * select is the local choice on the pay screen.
 */
public class CouponInfo {
    private int id;
    private int condition;
    private int price;
    private String endTime; // epoch seconds as a decimal string
    private boolean select;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
