package com.milero.sdk.user;

/**
 * Answer of the login protocol page: onAgree when the player agrees on the page, onLogin when the
 * page is skipped because they agreed before.
 */
public interface UserPrivateProtocolWebViewActivityListener {
    void onAgree();

    void onLogin();
}
