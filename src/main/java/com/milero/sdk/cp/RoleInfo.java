/*
 * Plain holder of the role data the game reports to the SDK. It does no checking, so every field
 * stays at its Java default (null, 0 or 0L) until its setter is called.
 */
package com.milero.sdk.cp;

/**
 * The game role that enterGame, roleCreate and roleUpgrade report.
 */
public class RoleInfo {
    private String roleId;
    private String roleName;
    /**
     * Stays 0 until set, so an unset level cannot be told apart from level 0.
     */
    private int roleLevel;
    private String serverId;
    private String serverName;
    private String gender;
    private int power;
    /**
     * Stored as given; no unit or conversion is applied here.
     */
    private long roleCreateTime;
    /**
     * Held as a String, unlike roleLevel, which is an int, so the value passes through exactly as
     * the game gives it.
     */
    private String vipLevel;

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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }
}
