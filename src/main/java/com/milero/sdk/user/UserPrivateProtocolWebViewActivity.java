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
import com.milero.sdk.util.SharePrefUtil;

/**
 * The protocol page shown before login, with agree and refuse. Agreeing is remembered and tells the
 * listener onAgree; refusing closes the page. Once agreed, createIntent tells the listener onLogin
 * at once and returns null, so no page opens. An Intent cannot carry the listener, so it is kept
 * in a static field until the page answers.
 */
public class UserPrivateProtocolWebViewActivity extends Activity {
    public static final String KEY_AGREE = "agree_private_protocol";

    public static UserPrivateProtocolWebViewActivityListener sListener;

    public WebView webView;

    public static Intent createIntent(Context context, String url, String title, UserPrivateProtocolWebViewActivityListener listener) {
        if (SharePrefUtil.getBoolean(KEY_AGREE, false)) {
            listener.onLogin();
            return null;
        }
        sListener = listener;
        Intent intent = new Intent(context, UserPrivateProtocolWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(this, "ppa_user_private_protocol_activity"));

        Intent intent = getIntent();
        ((TextView) findViewById(ResourceUtil.getId(this, "title"))).setText(intent.getStringExtra("title"));

        webView = findViewById(ResourceUtil.getId(this, "webview"));
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("url"));

        findViewById(ResourceUtil.getId(this, "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePrefUtil.putBoolean(KEY_AGREE, true);
                UserPrivateProtocolWebViewActivityListener listener = sListener;
                sListener = null;
                finish();
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });
        findViewById(ResourceUtil.getId(this, "btn_refuse")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sListener = null;
                finish();
            }
        });
    }
}
