/*
 * Each window is built and shown in the constructor. initPopup inflates the named layout, wraps it
 * in a full-screen focusable PopupWindow and shows it centred on the activity's decor view. The
 * constructor then wires the layout's "close" image to dismiss. Because the superclass constructor
 * runs first, a subclass's initViews runs while the popup is already on screen. The context must
 * be an Activity, because it is cast when the popup is shown.
 */
package com.milero.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.milero.sdk.util.ResourceUtil;

/**
 * Full-screen popup shown as soon as it is constructed. Subclasses give the layout name and react
 * to dismissal through onDismissed.
 */
public abstract class BaseFloatWindow {

    public PopupWindow popupWindow;
    public View contentView = null;
    public Context context;

    /**
     * initPopup must run first because it sets contentView, which findView reads. The layout must
     * contain an ImageView with id "close".
     */
    public BaseFloatWindow(Context context, String layout){
        super();
        this.context = context;
        initPopup(context, layout);
        ImageView closeButton = findView("close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Looks up the view id by resource name at runtime. The caller's target type decides T, so a
     * wrong type fails with ClassCastException at the assignment.
     */
    public <T extends View> T findView(String resourceName) {
        return contentView.findViewById(ResourceUtil.getId(context, resourceName));
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
    public final void initPopup(final Context context, String layout){
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate( ResourceUtil.getLayoutId(context, layout), null);
        //实例化一个 pw
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        contentView = popupWindow.getContentView();
        //设置 pw 的透明背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with the focusable flag, a touch outside the content does not close the popup;
        // only the close button or dismiss() does.
        popupWindow.setOutsideTouchable(false);
        //将 pw 显示
        popupWindow.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // onDismissed runs on every dismissal: close button, successful submit, or a direct
        // dismiss().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onDismissed();
            }
        });
    }
    public abstract void onDismissed();
}
