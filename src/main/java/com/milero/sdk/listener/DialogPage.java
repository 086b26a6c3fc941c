/*
 * Lists six dialog pages; each constant's viewName is a string spelled exactly like the constant
 * itself.
 */
package com.milero.sdk.listener;

/**
 * 弹窗类型枚举
 */

public enum DialogPage {
    LoginView("LoginView"),
    RegisterPhoneView("RegisterPhoneView"),
    RegisterQuickView("RegisterQuickView"),
    RealNameView("RealNameView"),
    SetPasswordView("SetPasswordView"),
    FindPasswordView("FindPasswordView");

    public final String viewName;

    DialogPage(String viewName) {
        this.viewName = viewName;
    }
}
