/*
 * Small helpers for the float window: an unread-message check for the current account, and an
 * orientation test.
 */
package com.milero.sdk.floatwindow2;

import android.app.Activity;
import android.content.Context;

import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.message.MessageStore;
import com.milero.sdk.util.SystemUtils;

public class ScreenHelper {
	
	public static boolean hasUnreadMessage(){
		   return MessageStore.get().hasUnreadMessage(AccountManager.get().getGuid());
	   }
	   
	   public static boolean isPortrait(Context context){
		   // Portrait means width is strictly less than height, so a square screen counts as
		   // landscape. The context must be an Activity.
		   return SystemUtils.getScreenWidth((Activity)context) < SystemUtils.getScreenHeight((Activity)context);
	   }
	
}
