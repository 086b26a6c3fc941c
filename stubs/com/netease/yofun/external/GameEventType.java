/*
 * Stand-in for the channel SDK's game event types.
 */
package com.netease.yofun.external;

public enum GameEventType {
    LOGIN_SUCCESS,
    ROLE_CREATE_SUCCESS,
    ROLE_UPGRADE
}
