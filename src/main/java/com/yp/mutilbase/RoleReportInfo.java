/*
 * Holds one role's level, ids, names and server, set through six setters; the class has no
 * getters, so toString is the only method that reads the fields back.
 */
package com.yp.mutilbase;

/**
 * Plain holder for one role report to the attribution backends.
 */
public class RoleReportInfo {
    private int roleLevel;
    private String roleId;
    private String roleName;
    private String userId;
    private String serverId;
    private String serverName;

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and roleLevel is not; a field never set
        // prints as null inside its quotes, for example roleId='null'.
        return "RoleReportInfo{roleLevel=" + roleLevel + ", roleId='" + roleId + "', roleName='" + roleName
                + "', userId='" + userId + "', serverId='" + serverId + "', serverName='" + serverName + "'}";
    }
}
