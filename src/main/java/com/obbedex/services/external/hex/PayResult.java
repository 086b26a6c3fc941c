package com.obbedex.services.external.hex;

/** How the SDK screen flow ended. */
public enum PayResult {
    CANCELED
}
