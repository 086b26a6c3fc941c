/*
 * Shows a full-screen popup containing a gzh name and a copy button. Pressing the button copies
 * text to the clipboard and then opens a dialog whose left button launches the app for a
 * hard-coded package. showGzhPopup builds the popup and wires its buttons. The copy button calls
 * copyText before showCopyDialog, so the text is already on the clipboard when the dialog appears.
 * YPStyle.ShowActivity decides whether the shown and copied text come from string resources or
 * from Utils.getWxGZHName.
 */
package com.milero.sdk.floatwindow;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.config.YPStyle;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;

public class WxGzhHelper {
	
	public static void copyToClipboard(Activity hostActivity, String txt) {
		
	    // The clip's label is the copy button's string resource, and its content is txt exactly as
	    // given. The copy replaces whatever was on the clipboard before.
	    final ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(ResourceUtil.getString(hostActivity, "ppa_floatview_copy_btn"), txt);
		clipboard.setPrimaryClip(clip);
	 }
	
	public static void copyText(Activity hostActivity, String txt){
		copyToClipboard(hostActivity,txt);
	}
	
   public static void showCopyDialog(Context context){
	   buildCopyDialog(context);
   }

   public static void buildCopyDialog(final Context context) {
	    
	   	// The dialog's text and button labels are all looked up by resource name, so it needs only
	   	// a Context.
	   	CommonDialog dialog = new CommonDialog(context,ResourceUtil.getString(context, "ppa_floatview_dialog_copy_title"),
					ResourceUtil.getString(context, "ppa_floatview_dialog_copy_content"), false);
					dialog.setLeftButtonText(ResourceUtil.getString(context, "ppa_floatview_dialog_copy_btn1"));
					dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int w) {
							// The dialog is cancelled first so it does not stay over the host
							// screen. getLaunchIntentForPackage returns null when the package is
							// not installed. Any exception from starting the activity is printed
							// and ignored, so a missing app simply leaves the dialog closed.
							dialog.cancel();
							try {
									Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
									context.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
					});
					dialog.setRightButtonText(ResourceUtil.getString(context, "ppa_floatview_dialog_copy_btn2"));
					dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int w) {
							dialog.cancel();
						}
					});
					dialog.show();
    	} 

  //显示微信公众号窗口
  public static void showGzhPopup(Context context){
	   
	    final String defaultGzhName = ResourceUtil.getString(context, "ppa_default_gzh_name");
	  	// The stored name is used unless it equals the empty string, in which case the name from
	  	// resources is used instead.
	  	final String gzhName = !"".equals(Utils.getWxGZHName()) ? Utils.getWxGZHName() : defaultGzhName;
	  	
		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated without a parent because the PopupWindow supplies its own
		// container.
		final View wxview = inflater.inflate( ResourceUtil.getLayoutId(context,"ppa_floatwindow_select_wx"), null );
		
		// The popup fills the screen and is focusable (the last argument is true), so it takes
		// input until it is dismissed.
		final PopupWindow window = new PopupWindow(wxview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
		
		View contentView = window.getContentView();
		window.setBackgroundDrawable(new ColorDrawable());
		window.setOutsideTouchable(false);
		// The cast requires an Activity. Any other Context throws ClassCastException here, after
		// the window was created but before it is shown.
		window.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		
		TextView tv = contentView.findViewById(ResourceUtil.getId(context,"text2"));
		
		// With the activity theme, the default name resource is shown even when a stored name
		// exists. In that theme the copy button also copies the code resource instead of gzhName.
		if(YPStyle.ShowActivity){
			tv.setText(ResourceUtil.getString(context, "ppa_default_gzh_name"));
		}else{
			tv.setText(gzhName);
		}
		
		Button copyButton = contentView.findViewById(ResourceUtil.getId(context,"btn_copy"));
		
		// The listener below also needs an Activity, since it uses it for both the clipboard and
		// the dialog.
		final Activity activity = (Activity)context;
		
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					String strToCopy = gzhName;
					if(YPStyle.ShowActivity){
						strToCopy = ResourceUtil.getString(activity, "ppa_default_gzh_code");
					}	
					WxGzhHelper.copyText(activity, strToCopy);
					WxGzhHelper.showCopyDialog(activity);
			}
		});
		
		ImageView close = contentView.findViewById(ResourceUtil.getId(context,"close"));
		// The close icon is the popup's own way to dismiss itself, because the popup covers the
		// whole screen and ignores outside touches.
		close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						window.dismiss();
					}
				});
  }
    
}
