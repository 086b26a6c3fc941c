/*
 * Stand-in for the channel SDK's account info of the signed-in user.
 */
package com.netease.yofun.external.data;

/**
 * Unchanging holder of a hub uid, channel uid and channel token.
 */
public class ApiInfo {
    private final String hubUid;
    private final String channelUid;
    private final String channelToken;

    public ApiInfo(String hubUid, String channelUid, String channelToken) {
        this.hubUid = hubUid;
        this.channelUid = channelUid;
        this.channelToken = channelToken;
    }

    public String getHubUid() {
        return hubUid;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public String getChannelToken() {
        return channelToken;
    }
}
