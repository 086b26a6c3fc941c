package com.yp.platform;

/**
 * Passed to share; the platforms here share nothing.
 */
public interface ShareListener {
}
