/*
 * Shows an announcement dialog whose title and HTML body are read from SdkCore's announcement info
 * when the dialog is built, so that info must be set first. The body is parsed as HTML. Each URL
 * link in it is swapped for an ExternalLinkSpan, so a tap opens the link through an ACTION_VIEW
 * intent and a failed launch shows a toast.
 */
package com.milero.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;

public class AnnouncementDialog extends Dialog {

	/**
	 * Clickable span that keeps the original URLSpan so it can read the address on click; it takes
	 * over the same text range the URLSpan had.
	 */
	public static class ExternalLinkSpan extends ClickableSpan {

		public Context context;
		public URLSpan urlSpan;

		public ExternalLinkSpan(Context context, URLSpan urlSpan) {
			this.urlSpan = urlSpan;
			this.context = context;
		}

		@Override
		public void onClick(View view) {
			LogUtil.e(urlSpan.getURL());
			// Any failure to parse or launch, such as no installed app handling the URI, is caught
			// and turned into a toast from a string resource instead of a crash.
			try {
				Uri uri = Uri.parse(urlSpan.getURL());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
				SdkCore.get().showToast(
						ResourceUtil.getString(context,
								"ppa_announcement_dy_install_tips"));
				e.printStackTrace();
			}
		}

	}

	public AnnouncementDialog(Context context) {
		super(context, ResourceUtil.getStyleId(context, "ppa_waite_dialog"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside the dialog closes it.
		setCanceledOnTouchOutside(true);

		View view = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "ppa_announcement_dialog"),
				null);
		setContentView(view);
		TextView title = view.findViewById(ResourceUtil.getId(
				context, "title"));
		TextView content = view.findViewById(ResourceUtil.getId(
				context, "content"));

		title.setText(SdkCore.get().mAnnouncementInfo.getTitle());

		setAnnouncementText(context, content,
				SdkCore.get().mAnnouncementInfo.getContent());
	}

	public void replaceUrlSpan(Context context,
								SpannableStringBuilder spannableBuilder, URLSpan span) {
		// Start, end and flags must be read before removeSpan, since a removed span no longer
		// reports its range; the new span reuses all three so the link text and its edge behavior
		// stay the same.
		int start = spannableBuilder.getSpanStart(span);
		int end = spannableBuilder.getSpanEnd(span);
		int flags = spannableBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ExternalLinkSpan(context, span);
		spannableBuilder.setSpan(clickable, start, end, flags);
		// Removing the URLSpan leaves the ExternalLinkSpan as the only clickable span on that
		// range, so LinkMovementMethod sends taps to it.
		spannableBuilder.removeSpan(span);
	}

	public void setAnnouncementText(final Context context, TextView view,
									 String content) {

		Spanned spanned = Html.fromHtml(content);
		// Spanned offers no setSpan or removeSpan, so the parsed text is copied into a
		// SpannableStringBuilder that can be edited.
		SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(
				spanned);
		URLSpan[] urlSpans = spannableBuilder.getSpans(0, spanned.length(),
				URLSpan.class);

		for (URLSpan span : urlSpans) {
			LogUtil.e(span.getURL());
			replaceUrlSpan(context, spannableBuilder, span);
		}

		view.setText(spannableBuilder);
		// Without LinkMovementMethod the TextView does not route touches to clickable spans, and
		// the links would not respond.
		view.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	public void show() {
		UserInfo user = AccountManager.get().getUser();
		user.getNotice_no_popup();
		super.show();

	}

}
