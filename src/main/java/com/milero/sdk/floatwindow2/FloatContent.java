/*
 * Base class for one panel of the float window. It holds the panel view, the container the view
 * lives in, and a 10 dp margin measured against that container. Subclasses create view and add it
 * to the container. onShow is an empty hook that FloatWindowManager calls when the window is shown
 * or refreshed.
 */
package com.milero.sdk.floatwindow2;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.milero.sdk.util.ViewUtil;

public class FloatContent {
	public View view;
	public int margin = 0;
	public Context context;
	public RelativeLayout container;
	
	public FloatContent(Context context, RelativeLayout container) {
		this.context = context;
		this.container = container;
		margin = ViewUtil.dpToPx(10, container);
	}
	
	public void setVisibility(int visibility) {
		if(view != null) view.setVisibility(visibility);
	}
	
	public void removeContent() {
		// If the view was never added, only the reference is cleared.
		if(container !=null && view != null) {
			container.removeView(view);
		}
		// Cleared so later setVisibility calls do nothing.
		view = null;
	}
	
	public void onShow(){
		
	}
}
