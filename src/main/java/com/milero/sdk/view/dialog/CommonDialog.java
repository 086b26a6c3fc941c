/*
 * Builds a two-button confirmation dialog from the ppa_common_dialog layout and style, fills in
 * the title and message, and sends both button clicks through onButton. Callers set button text
 * and listeners after construction. The click handlers read leftListener and rightListener when
 * the click happens, so a listener set after show() still takes effect. With no listener a button
 * dismisses the dialog; with one, closing the dialog is up to the listener.
 */
package com.milero.sdk.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.milero.sdk.dialog.BaseDialog;
import com.milero.sdk.util.ResourceUtil;

/**
 * A title, a message and a left and right button (only the left one when single). A button's
 * listener gets this dialog; a button without a listener just closes it.
 */
public class CommonDialog extends BaseDialog {
    public TextView titleView, contentView;
    public Button leftButton, rightButton;
    /**
     * Read again on every click, so they can be replaced at any time; null means the button only
     * dismisses.
     */
    public DialogInterface.OnClickListener leftListener, rightListener;

    public CommonDialog(Context context, String title, String content) {
        this(context, title, content, false);
    }

    public CommonDialog(Context context, String title, String content, boolean single) {
        super(context, ResourceUtil.getStyleId(context, "ppa_common_dialog"));
        // Must run before setContentView, because Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ppa_common_dialog"), null);
        setContentView(view);

        titleView = view.findViewById(ResourceUtil.getId(context, "title"));
        contentView = view.findViewById(ResourceUtil.getId(context, "content"));
        leftButton = view.findViewById(ResourceUtil.getId(context, "btn_left"));
        rightButton = view.findViewById(ResourceUtil.getId(context, "btn_right"));

        titleView.setText(title);
        contentView.setText(content);
        // Only the right button is hidden, so a single-button dialog reports its one click as
        // BUTTON_NEGATIVE.
        if (single) {
            rightButton.setVisibility(View.GONE);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left maps to BUTTON_NEGATIVE and right to BUTTON_POSITIVE, whatever text the
                // buttons show.
                onButton(leftListener, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(rightListener, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Either closes the dialog or hands the click to the listener with this dialog and the button
     * code; in the second case the dialog stays open unless the listener dismisses it.
     */
    private void onButton(DialogInterface.OnClickListener listener, int which) {
        if (listener == null) {
            dismiss();
        } else {
            listener.onClick(this, which);
        }
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setOnLeftCliListener(DialogInterface.OnClickListener listener) {
        leftListener = listener;
    }

    public void setOnRightCliListener(DialogInterface.OnClickListener listener) {
        rightListener = listener;
    }
}
