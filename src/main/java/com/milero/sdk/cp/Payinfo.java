/*
 * Carries one payment request from the game to the pay screens, flattened into a Parcel field by
 * field and rebuilt from it by CREATOR. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them: amount as a float, roleLevel as an int, and every other field
 * as a string.
 */
package com.milero.sdk.cp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One payment asked for by the game: the amount in yuan, the game's order id, the product and the
 * role. Parcelable so it can travel in an Intent to the pay screens.
 */
public class Payinfo implements Parcelable {
    /**
     * Amount in yuan, held as a float, so values such as 0.1 are not stored exactly.
     */
    private float amount;
    private String cpOrderId;
    private String productId;
    private String productName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String serverId;
    private String serverName;
    private String extend;

    public Payinfo() {
    }

    /**
     * Each read takes the next value from the Parcel, so swapping two lines here or in
     * writeToParcel would put, say, productId into cpOrderId with no error raised. A new field
     * must go at the same position in both methods.
     */
    protected Payinfo(Parcel in) {
        amount = in.readFloat();
        cpOrderId = in.readString();
        productId = in.readString();
        productName = in.readString();
        roleId = in.readString();
        roleName = in.readString();
        roleLevel = in.readInt();
        serverId = in.readString();
        serverName = in.readString();
        extend = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is amount, cpOrderId, productId, productName, roleId, roleName, roleLevel,
        // serverId, serverName, extend; flags is ignored.
        dest.writeFloat(amount);
        dest.writeString(cpOrderId);
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeString(roleId);
        dest.writeString(roleName);
        dest.writeInt(roleLevel);
        dest.writeString(serverId);
        dest.writeString(serverName);
        dest.writeString(extend);
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so this returns 0.
        return 0;
    }

    /**
     * Android looks up this field to rebuild a Payinfo from an Intent extra, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<Payinfo> CREATOR = new Creator<Payinfo>() {
        @Override
        public Payinfo createFromParcel(Parcel in) {
            return new Payinfo(in);
        }

        @Override
        public Payinfo[] newArray(int size) {
            return new Payinfo[size];
        }
    };

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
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

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
