/*
 * Stand-in for the channel SDK's game event, built with its builder and kept by Api.
 */
package com.netease.yofun.external;

/**
 * Holds one game event's role, server and VIP fields; the nested builder sets them on a single
 * instance, and build returns that same object, so later setter calls on the builder also change a
 * result already built.
 */
public class GameEventInfo {
    private GameEventType eventType;
    private String roleId;
    private String roleName;
    private long roleLevel;
    private long powerNum;
    private String serverId;
    private String serverName;
    private long gameVipLevel;

    @Override
    public String toString() {
        return eventType + "{roleId=" + roleId + ", roleName=" + roleName + ", roleLevel=" + roleLevel
                + ", powerNum=" + powerNum + ", serverId=" + serverId + ", serverName=" + serverName
                + ", gameVipLevel=" + gameVipLevel + "}";
    }

    public static class GameEventInfoBuilder {
        private final GameEventInfo info = new GameEventInfo();

        public GameEventInfoBuilder eventType(GameEventType eventType) {
            info.eventType = eventType;
            return this;
        }

        public GameEventInfoBuilder roleId(String roleId) {
            info.roleId = roleId;
            return this;
        }

        public GameEventInfoBuilder roleName(String roleName) {
            info.roleName = roleName;
            return this;
        }

        public GameEventInfoBuilder roleLevel(long roleLevel) {
            info.roleLevel = roleLevel;
            return this;
        }

        public GameEventInfoBuilder powerNum(long powerNum) {
            info.powerNum = powerNum;
            return this;
        }

        public GameEventInfoBuilder serverId(String serverId) {
            info.serverId = serverId;
            return this;
        }

        public GameEventInfoBuilder serverName(String serverName) {
            info.serverName = serverName;
            return this;
        }

        public GameEventInfoBuilder gameVipLevel(long gameVipLevel) {
            info.gameVipLevel = gameVipLevel;
            return this;
        }

        public GameEventInfo build() {
            return info;
        }
    }
}
