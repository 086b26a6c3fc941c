/*
 * Shows one message in full: it fills title and date and renders the HTML body into a TextView.
 * Links in the body are swapped for clickable spans that report a click event before opening the
 * URL. Inline images go through HtmlImageGetter, which returns an empty ScaledBitmapDrawable at
 * once and fills it when ImageLoader finishes. The back button only hides this view; it stays
 * attached to its parent.
 */
package com.milero.sdk.floatviewv2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.param.ClickEventInfo;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.util.ViewUtil;

public class TabMsgContentView extends RelativeLayout {
	/**
	 * Field initializers run right after super(context), so this name is set before the
	 * constructor body inflates it.
	 */
	public String layoutName = "ppa_floatwindow_tab_msg_content";
	
	public TabMsgContentView(Context context, String title, String content, String date, final String msgId, final String idUser) {
		super(context);
		View rootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, layoutName), null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rootView, layoutParams);

        ImageView back = rootView.findViewById(ResourceUtil.getId(context, "back"));
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GONE leaves the view in place; any caller that shows it again must set its
				// visibility back.
				TabMsgContentView.this.setVisibility(View.GONE);
			}
		});
        
        TextView titleView = rootView.findViewById(ResourceUtil.getId(context, "title"));
        TextView contentView = rootView.findViewById(ResourceUtil.getId(context, "content"));
        TextView dateView = rootView.findViewById(ResourceUtil.getId(context, "dt"));
        
        titleView.setText(title);
        dateView.setText(date);
        // fromHtml calls the image getter once for each img tag while parsing, so image loads
        // start here, before any link rewriting.
        Spanned spanned = Html.fromHtml(content, new HtmlImageGetter(context, contentView), null);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
        // Spans are read from and changed on this builder copy, because the Spanned returned by
        // fromHtml is not edited directly.
        URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, spanned.length(), URLSpan.class);
        // Each link's URLSpan gives way to a ClickableSpan over the same range and with the same
        // flags. The new span logs click event 1005 for this message and user, then opens the URL
        // in a viewer.
        for (final URLSpan span : urlSpans) {
        	int start = spannableStringBuilder.getSpanStart(span);
        	int end = spannableStringBuilder.getSpanEnd(span);
        	int flag = spannableStringBuilder.getSpanFlags(span);
        	ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					try {
						String url = span.getURL();
						// The whole HTML content is sent as the event payload, along with msgId
						// and idUser.
						RequestUtil.clickevent(SdkCore.get().getApp(), ClickEventInfo.ClickMsgEvent, msgId, idUser, content);
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(i);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			// LinkMovementMethod runs only the first ClickableSpan found at the touch point, and
			// URLSpan is itself one. The old span is therefore removed so the logging span is the
			// one that fires.
			spannableStringBuilder.removeSpan(span);
			spannableStringBuilder.setSpan(clickableSpan, start, end, flag);
		}
        
        contentView.setText(spannableStringBuilder);
        // LinkMovementMethod routes touches on the text to the ClickableSpans; without it the
        // links do not respond.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public static class HtmlImageGetter implements Html.ImageGetter {

        public Bitmap bitmap;
        public TextView textView;

        public HtmlImageGetter(Context context, TextView textView) {
            this.textView = textView;
            // The listener returns false, so a long click is not consumed and falls through to the
            // TextView's default handling.
            this.textView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        @Override
        public Drawable getDrawable(String source) {
            // An empty drawable with no bounds is returned at once so the text lays out without
            // the image. draw skips it until the load callback sets its bitmap.
            ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(textView);
            ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    drawable.bitmap = loadedImage;
                    bitmap = loadedImage;
                    // Bounds are fixed at a 100 by 100 dp square whatever the image's size,
                    // matching the size that draw scales to.
                    drawable.setBounds(0, 0, ViewUtil.dpToPx(100, textView), ViewUtil.dpToPx(100, textView));
                    textView.invalidate();
                    // Setting the same text again makes the TextView lay out anew, so the
                    // drawable's new bounds take up room in the line.
                    textView.setText(textView.getText());
                }
            });

            return drawable;
        }
    }
	
	/**
	 * Draws its own bitmap field instead of the bitmap held by BitmapDrawable. hostView is only
	 * passed to the dp conversion.
	 */
	public static class ScaledBitmapDrawable extends BitmapDrawable {
        public Bitmap bitmap;
        public View hostView;

        public ScaledBitmapDrawable(TextView hostView) {
            this.hostView = hostView;
        }

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null) {
                // The scaled result replaces the field, so every later draw starts from the 100 dp
                // square.
                bitmap = Utils.scaleBitmap(bitmap, ViewUtil.dpToPx(100, hostView), ViewUtil.dpToPx(100, hostView));
                // ImageSpan moves the canvas to the span's position before calling draw, so 0,0 is
                // the image's top left corner.
                canvas.drawBitmap(bitmap, 0f, 0f, getPaint());
            }
        }
    }
	

}
