/*
 * Keeps at most one protocol dialog in the static field dialog. showProtocolDialog dismisses any
 * earlier one before creating and showing a new one, and hideDialog dismisses and clears it. The
 * constructor is private, so these two static methods are the only way to show or close it. The
 * page shown is a bundled asset loaded into a WebView.
 */
package com.milero.sdk.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.milero.sdk.dialog.BaseDialog;
import com.milero.sdk.util.ResourceUtil;

/**
 * Shows the user agreement and privacy summary (assets/protocol.html) with agree and refuse. The
 * buttons only tell the listener; the caller closes the dialog with hideDialog().
 */
public class ProtocolDialog extends BaseDialog {
    public static final String PROTOCOL_URL = "file:///android_asset/protocol.html";

    /**
     * Set only by showProtocolDialog and cleared only by hideDialog.
     */
    public static ProtocolDialog dialog;

    public static void showProtocolDialog(Activity activity, ProtocolDialogListener listener) {
        // Closes any earlier dialog first, so two calls in a row leave one dialog on screen.
        hideDialog();
        dialog = new ProtocolDialog(activity, listener);
        dialog.show();
    }

    public static void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so that a second hideDialog call does nothing.
            dialog = null;
        }
    }

    private ProtocolDialog(Activity activity, final ProtocolDialogListener listener) {
        super(activity, ResourceUtil.getStyleId(activity, "ppa_common_dialog"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the buttons answer.
        setCancelable(false);

        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ppa_protocol_dialog"), null);
        setContentView(view);

        WebView webView = view.findViewById(ResourceUtil.getId(activity, "webview"));
        webView.loadUrl(PROTOCOL_URL);

        Button agreeButton = view.findViewById(ResourceUtil.getId(activity, "btn_agree"));
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog; the listener must call hideDialog.
                listener.onAgree(true);
            }
        });
        Button refuseButton = view.findViewById(ResourceUtil.getId(activity, "btn_refuse"));
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAgree(false);
            }
        });
    }
}
