package com.yp.platform;

/**
 * Passed to isShowShareBtn; the platforms here show no share button.
 */
public interface NeedShareListener {
}
