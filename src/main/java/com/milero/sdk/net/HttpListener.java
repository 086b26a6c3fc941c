package com.milero.sdk.net;

/**
 * Answer of one request: onSucceed gets the request's tag and the raw body, onFailed the error.
 */
public interface HttpListener {
    void onSucceed(int what, String tag, String response);

    void onFailed(int code, String msg);
}
