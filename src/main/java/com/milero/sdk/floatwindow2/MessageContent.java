/*
 * A panel that shows one message in a TabMsgContentView: its title, body, creation time formatted
 * to the second, id and type. The view fills the container, with the inherited margin on every
 * side. FloatWindowManager.showContent creates it as the single extra panel over the tabs.
 */
package com.milero.sdk.floatwindow2;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.milero.sdk.floatviewv2.TabMsgContentView;
import com.milero.sdk.param.MessageInfo;
import com.milero.sdk.util.Utils;

public class MessageContent extends FloatContent{

    public MessageContent(Context context, RelativeLayout container, int contentType, Object data) {
    	super(context, container);
    	

        // Type 0 is the only type handled, and it expects data to be a MessageInfo.
        if(contentType == 0) {
        	MessageInfo msg = (MessageInfo) data;
        	String title = msg.getTitle();
	        String content = msg.getMessage();
	        String time = Utils.getDate(msg.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
	        view = new TabMsgContentView(context, title, content, time, msg.getId(), ""+msg.getMsgType());
        }
       // An empty click listener makes the panel clickable, so touches on it are handled here and
       // not passed to views behind it.
       view.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
           }
       });
 	
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(margin, margin, margin, margin);
		container.addView(view, params);
       
    }
    
}
