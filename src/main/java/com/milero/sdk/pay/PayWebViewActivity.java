package com.milero.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.cp.SDKCode;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.cp.listener.SdkListener;
import com.milero.sdk.popup2.QrCodeView;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.QRCodeUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.Utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayWebViewActivity extends Activity implements View.OnClickListener {
    /**
     * Stays null when the WebView constructor throws in initWebView, so every later use checks it
     * first.
     */
    public WebView webView;
    public TextView titleView;
    public Button checkButton;
    public LinearLayout reloadLayout;
    public LinearLayout webViewLayout;

    public static final String TAG = "PayWebViewActivity";

    public String url;
    public String title;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this page; the "url" and "title"
     * extras are read back in onCreate.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, PayWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return intent;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * initWebView must run before the loadUrl call at the end, because loadUrl uses webView. When
     * no WebView could be made, nothing is loaded and the page can only be closed.
     */
    public final void initViews() {
        reloadLayout = this.findViewById(ResourceUtil.getId(this, "reloading_data_layout"));
        reloadLayout.setOnClickListener(this);

        initWebView();

        RelativeLayout relativeLayout = this.findViewById(ResourceUtil.getId(this, "strategy_layout"));
        relativeLayout.setVisibility(View.VISIBLE);
        LinearLayout backLayout = this.findViewById(ResourceUtil.getId(this, "strategy_layout_back"));
        backLayout.setOnClickListener(this);

        titleView = this.findViewById(ResourceUtil.getId(this, "title"));
        titleView.setText(title);

        TextView closeTextView = this.findViewById(ResourceUtil.getId(this, "close"));
        closeTextView.setOnClickListener(this);

        checkButton = findViewById(ResourceUtil.getId(this, "checkButton"));
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        if (null != webView) {
            loadUrl(url);
        }
    }

    /**
     * The WebView fills webviewLayout (MATCH_PARENT both ways). If its constructor throws, a toast
     * is shown and the method returns early, leaving webView null and no clients or settings
     * applied.
     */
    public final void initWebView() {
        webViewLayout = this.findViewById(ResourceUtil.getId(this, "webviewLayout"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        try {
            webView = new WebView(this);
        } catch (Exception e) {
            e.printStackTrace();
            SdkCore.get().showToast("webview init fail");
            return;
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // The view is added before the settings are applied; onDestroy removes it from this same
        // layout before destroying it.
        webViewLayout.addView(webView, lp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettings webSettings = webView.getSettings();
            // setSafeBrowsingEnabled only exists from API 26 (O), hence the version check.
            webSettings.setSafeBrowsingEnabled(false);
        }

        //设置能够解析Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //cache
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One folder under the app's private files dir is used for both the database and app cache
        // paths.
        String dir = this.getFilesDir().getAbsolutePath() + "/webcache";
        webSettings.setDatabasePath(dir);
        webSettings.setAppCachePath(dir);
        webSettings.setAppCacheEnabled(true);

        webView.setVisibility(View.VISIBLE);

        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Every branch returns true, so the WebView never navigates on its own. Schemes other
            // than the ones below are dropped without being loaded.
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                // A failed start of the WeChat intent (for example, no app handles the scheme) is
                // swallowed and the link is still consumed.
                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                    return true;
                } else if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ex) {
                        // 未安装支付宝时展示二维码
                        Bitmap qrCode = QRCodeUtil.generateQRCode(url);
                        // When no app takes the Alipay link, the same URL is drawn as a QR code
                        // bitmap and shown in a popup.
                        QrCodeView qrCodeView = new QrCodeView(PayWebViewActivity.this, qrCode);
                        qrCodeView.showNow();
                    }
                    return true;
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    // The "http" prefix also matches https links; reloading them through loadUrl
                    // adds the Referer header again on each hop.
                    loadUrl(url);
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i(TAG, "onLoadResource url=" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView wv, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true marks alert() as handled, so the page never shows an alert
                // dialog. The result is confirmed so the page's script goes on.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // super returns false, so confirm() and prompt() keep the WebView's default
                // handling, unlike alert().
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and finishPay then reports the cancel and
        // schedules the order check.
        super.onBackPressed();
        finishPay();
    }

    @Override
    public void onClick(View view) {
        // Ids are looked up by resource name at click time because the layout is resolved by name
        // through ResourceUtil.
        if (view.getId() == ResourceUtil.getId(this, "strategy_layout_back")) {
            finishPay();
        } else if (view.getId() == ResourceUtil.getId(this, "refresh")) {
            if (null != webView) {
                webView.reload();
            }
        } else if (view.getId() == ResourceUtil.getId(this, "close")) {
            finishPay();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(ResourceUtil.getLayoutId(this, "ppa_webview_acticity"));
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        Intent intent = this.getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");

        // url and title are read first because initViews shows the title and loads the url.
        initViews();
    }

    public void loadUrl(String url) {
        // Both branches send the same Referer value: once as the base URL of a script page, once
        // as a request header.
        String referer = Utils.getWxPayRefer();

        // 4.4.3/4.4.4 上通过脚本跳转来带上 Referer
        if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
            // JSONObject.quote wraps the URL in double quotes and escapes it, so it stays one
            // JavaScript string literal inside the script tag.
            String data = "<script>" +
                    "window.location.href=" + JSONObject.quote(url) + ";" +
                    "</script>";
            webView.loadDataWithBaseURL(referer, data, "text/html", "utf-8", null);
        } else {
            // This Referer header only travels with this top-level load; links the page follows
            // are caught in shouldOverrideUrlLoading and sent back through here.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", referer);
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Reports CODE_CANCEL with the "cpOrderId" extra. getStringExtra gives null when the launching
     * Intent lacks that extra.
     */
    public final void finishPay() {
        SdkListener listener = SdkCore.get().getYPSdkListener();
        if (null != listener) {
            listener.onPay(SDKCode.CODE_CANCEL, getIntent().getStringExtra("cpOrderId"));
        }
        finish();

        // Message.obtain takes a message from the shared pool; the SDK handler gets
        // HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY after 15 * 1000 = 15000 ms, even though this
        // page is already finishing.
        Message message = Message.obtain();
        message.what = SdkCore.HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY;
        SdkCore.get().getHandler().sendMessageDelayed(message, 15 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            // The WebView is detached from its parent before destroy().
            webViewLayout.removeView(webView);
            webView.destroy();
        }
        LogUtil.dwithLine("paywebviewactivity finish");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page has history, Back goes back a page, so onBackPressed and finishPay do not
        // run. Back closes the page only when there is no history.
        if (webView != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
