package com.milero.sdk.view.dialog;

/**
 * Answer of the protocol dialog: true when the player agreed, false when they refused.
 */
public interface ProtocolDialogListener {
    void onAgree(boolean isAgree);
}
