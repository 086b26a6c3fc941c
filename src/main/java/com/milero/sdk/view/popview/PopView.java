package com.milero.sdk.view.popview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container a BasePopView adds to the decor view; it holds the pop's content.
 */
public class PopView extends FrameLayout {

    public PopView(Context context) {
        super(context);
    }
}
