package com.milero.sdk.listener;

/**
 * Description: 标记接口，仅用于标记使用
 */

public interface ViewMarker {
}
