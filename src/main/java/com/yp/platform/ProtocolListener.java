package com.yp.platform;

/**
 * Told whether the player agreed to the protocol.
 */
public interface ProtocolListener {
    void onFinish(boolean agree);
}
