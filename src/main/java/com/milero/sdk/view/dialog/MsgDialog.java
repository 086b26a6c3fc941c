/*
 * Shows a server message with one OK button built from the ppa_msg_dialog layout; id and type are
 * only stored and logged. With exitOnOk true, back-key cancel is turned off and the button
 * finishes the activity and ends the process. Otherwise the button only dismisses the dialog.
 */
package com.milero.sdk.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.milero.sdk.dialog.BaseDialog;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;

/**
 * A server message with one button. With exitOnOk the button ends the game and the dialog cannot
 * be closed otherwise; without it the button closes the dialog.
 */
public class MsgDialog extends BaseDialog {
    public Activity mActivity;
    public String id;
    public String type;

    public MsgDialog(Activity activity, String title, String content, final boolean exitOnOk, String okText, String id, String type) {
        super(activity, ResourceUtil.getStyleId(activity, "ppa_common_dialog"));
        this.mActivity = activity;
        this.id = id;
        this.type = type;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // With exitOnOk the back key cannot close the dialog, so the button is the only way out.
        setCancelable(!exitOnOk);
        LogUtil.d("MsgDialog id=" + id + " type=" + type);

        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "ppa_msg_dialog"), null);
        setContentView(view);

        ((TextView) view.findViewById(ResourceUtil.getId(activity, "title"))).setText(title);
        ((TextView) view.findViewById(ResourceUtil.getId(activity, "content"))).setText(content);
        Button okButton = view.findViewById(ResourceUtil.getId(activity, "ok"));
        okButton.setText(okText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's window is removed before its activity is finished.
                dismiss();
                if (exitOnOk) {
                    mActivity.finish();
                    // Ends the whole process, not just the activity.
                    System.exit(0);
                }
            }
        });
    }
}
