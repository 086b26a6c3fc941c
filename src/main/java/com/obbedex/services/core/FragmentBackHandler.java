package com.obbedex.services.core;

/** A fragment that may handle the back key itself. */
public interface FragmentBackHandler {

    /** Returns false when the key is not handled and the host should go on as usual. */
    boolean onBackPressed();
}
