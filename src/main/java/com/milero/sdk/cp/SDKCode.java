package com.milero.sdk.cp;

/**
 * Result codes handed to the game's SdkListener.
 */
public enum SDKCode {
    CODE_SUCCESS,
    CODE_FAIL,
    CODE_CANCEL
}
