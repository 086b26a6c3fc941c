/*
 * Builds its three children in code rather than from a layout file: a back label, a weighted title
 * and a close label, placed side by side and vertically centered. The label texts are string
 * resources found by name through ResourceUtil2, so ResourceUtil2.init must have run before this
 * view is created.
 */
package com.obbedex.services.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedex.services.external.hex.ResourceUtil2;

/** A title bar with a back button, the title and a close button. */
public class TitleBarView extends LinearLayout {

    private final TextView backView;
    private final TextView titleView;
    private final TextView closeView;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backView = addText(context.getString(ResourceUtil2.getResourceId("string", "mumu_sdk_title_back")), 0);
        titleView = addText("", 1);
        titleView.setGravity(Gravity.CENTER);
        closeView = addText(context.getString(ResourceUtil2.getResourceId("string", "mumu_sdk_title_close")), 0);
    }

    /**
     * A weight of 0 gives a wrap-content width. Any other weight gives width 0 plus that weight,
     * so the title (weight 1) takes all the space left between the two labels. Padding is 24 raw
     * pixels on each side.
     */
    private TextView addText(String text, float weight) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setPadding(24, 24, 24, 24);
        addView(view, new LayoutParams(weight == 0 ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /** Sets the back button's listener and the title. */
    public void setOnBackClickListener(OnClickListener listener, String title) {
        // The title is set together with the back listener; there is no separate title setter.
        backView.setOnClickListener(listener);
        titleView.setText(title);
    }
}
