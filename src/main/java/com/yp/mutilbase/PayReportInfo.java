/*
 * Mutable bean that carries one payment report: product type, id and name, pay type, a float
 * amount and an int report type, with a toString that lists every field.
 */
package com.yp.mutilbase;

public class PayReportInfo {
    /**
     * 商品类型
     */
    private String producType;
    /**
     * 商品ID
     */
    private String productId;
    /**
     * 商品名称
     */
    private String productName;
    /**
     * 支付类型
     */
    private String payType;
    /**
     * 支付的金额
     */
    private float money;

    /**
     * Stays 0 unless setReposrtType is called; the shown code gives no meaning to other values.
     */
    private int reposrtType=0;

    //GETTER AND SETTER
    public String getProducType() {
        return producType;
    }

    public void setProducType(String producType) {
        this.producType = producType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public float getMoney() {
        return money;
    }

    /**
     * The amount is kept as a float, so a value such as 0.1 is not stored exactly and sums or
     * comparisons may show rounding.
     */
    public void setMoney(float money) {
        this.money = money;
    }

    public int getReposrtType() {
        return reposrtType;
    }

    public void setReposrtType(int reposrtType) {
        this.reposrtType = reposrtType;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and a null field prints as the word null, e.g.
        // productId='null', while money and reposrtType print bare.
        return "PayReportInfo{" +
                "producType='" + producType + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", payType='" + payType + '\'' +
                ", money=" + money +
                ", reposrtType=" + reposrtType +
                '}';
    }
}
