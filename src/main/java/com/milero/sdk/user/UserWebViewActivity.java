/*
 * Opens a web page in its own screen. createIntent packs the url and the title as extras, and
 * onCreate reads them back, sets the title and loads the url, while the back button finishes the
 * activity.
 */
package com.milero.sdk.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.milero.sdk.util.ResourceUtil;

/**
 * Shows a page (such as the user agreement) in a WebView under a title, with a back button.
 */
public class UserWebViewActivity extends Activity {
    /**
     * Set in onCreate, and null before that.
     */
    public WebView webView;

    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, UserWebViewActivity.class);
        // NEW_TASK lets the Intent be started from a Context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws when a window feature is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(this, "ppa_user_webview_activity"));

        Intent intent = getIntent();
        ((TextView) findViewById(ResourceUtil.getId(this, "title"))).setText(intent.getStringExtra("title"));
        findViewById(ResourceUtil.getId(this, "back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(ResourceUtil.getId(this, "webview"));
        // Links open inside the page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
