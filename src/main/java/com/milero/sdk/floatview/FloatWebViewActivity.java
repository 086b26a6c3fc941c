/*
 * Hosts a full-screen WebView that shows a page passed in through the launching Intent's "url" and
 * "title" extras, with back and close buttons in a header bar. onCreate inflates the layout and
 * calls initViews, which builds the WebView, installs its clients and the "YpUtil" JavaScript
 * bridge, and loads the page through loadUrl. The bridge's canExtract and jumpwx methods hand
 * their UI work to a WithdrawHandler on the main looper, which shows a phone-binding or
 * identity-verification dialog, or copies text and launches another app. onDestroy detaches and
 * destroys the WebView and drops the handler.
 */
package com.milero.sdk.floatview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.sdk.floatwindow.BindPhoneWindow;
import com.milero.sdk.floatwindow.RealNameWindow;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.view.dialog.CommonDialog;

import java.util.HashMap;
import java.util.Map;

public class FloatWebViewActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "FloatWebViewActivity";

    private LinearLayout webViewLayout;
    private WebView webView;
    private TextView titleView;

    private Handler handler;

    private String url;
    private String title;

    /**
     * Runs on the main looper, so the dialogs and activity launches it triggers are safe to start
     * from the JavaScript bridge, whose methods the WebView calls on a background thread. what 1
     * asks the user to bind a phone, 2 asks for real-name verification, and 3 copies msg.obj to
     * the clipboard and opens an app.
     */
    public static class WithdrawHandler extends Handler {

        private Activity activity;

        public WithdrawHandler(Activity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        /**
         * type selects both the left button's label and the window it opens: 1 opens
         * BindPhoneWindow, 2 opens RealNameWindow, and any other value only closes the dialog.
         */
        private void showDialog(final int type, String title, String msg) {
            final CommonDialog dialog = new CommonDialog(activity, title, msg);
            if (type == 2) {
                dialog.setLeftButtonText("前往认证");
            } else {
                dialog.setLeftButtonText("前往绑定");
            }
            dialog.setOnLeftCliListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (type == 1) {
                        new BindPhoneWindow(activity);
                    } else if (type == 2) {
                        new RealNameWindow(activity);
                    }
                }
            });
            dialog.setRightButtonText("取消");
            dialog.setOnRightCliListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showDialog(1, "未绑定手机", "您未绑定手机，不能提现，是否前往绑定");
                    break;
                case 2:
                    showDialog(2, "未实名认证", "您未实名认证，不能提现，是否前往实名认证");
                    break;
                case 3:
                    String wx = (String) msg.obj;
                    copyText(activity, wx);
                    // The launch intent is null when the package is not installed, and only then
                    // is the launch skipped; the text has already been copied either way.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
                            "com.tencent.mm");
                    // WeChat may not be installed
                    if (intent != null) {
                        activity.startActivity(intent);
                    }

                    break;
            }
        }
    }

    public static void copyText(Activity activity, String message) {
        copyToClipboard(activity, message);
    }

    private static void copyToClipboard(Activity activity , String message) {
        // 将文本内容放到系统剪贴板里。
        ClipboardManager cm = ( ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is what the system shows as the clip's description; the clipboard keeps
        // only the message itself as plain text.
        cm.setPrimaryClip(ClipData.newPlainText("拷贝微信公众号", message));
    }

    /**
     * initWebView must run first, because the load at the end needs the WebView it creates; if
     * creation failed, webView stays null and no page is loaded.
     */
    private void initViews() {

        initWebView();
        RelativeLayout back = findViewById(ResourceUtil.getId(this, "strategy_layout"));
        back.setVisibility(View.VISIBLE);

        LinearLayout backLayout = findViewById(ResourceUtil.getId(this, "strategy_layout_back"));
        backLayout.setOnClickListener(this);

        titleView = findViewById(ResourceUtil.getId(this, "title"));
        titleView.setText(title);

        TextView close = findViewById(ResourceUtil.getId(this, "close"));
        close.setOnClickListener(this);

        if (null != webView) {
            loadUrl(this.url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewLayout = findViewById(ResourceUtil.getId(this, "webviewLayout"));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Creating a WebView can throw when the device's WebView provider is unavailable or
        // updating; the activity then stays open with only the header bar.
        try {
            webView = new WebView(this);
        } catch (Exception e) {
            e.printStackTrace();
            SdkCore.get().showToast("webview init fail");
            return;
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The WebView fills webviewLayout in both directions, since MATCH_PARENT is used for width
        // and height.
        webViewLayout.addView(webView, param);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load go to the network, so the page always reflects current
        // server state.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i(TAG, "onLoadResource url=" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "onPageStarted");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") || url.startsWith("https")) {
                    loadUrl(url);
                    return true;
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String
                    message, JsResult result) {
                // Alerts are confirmed at once without showing a dialog; returning true tells the
                // WebView the alert was handled, so the page's script continues.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult
                    result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String
                    defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public boolean canExtract() {
                int isBindPhone = AccountManager.get().getUser().getIs_bindphone();
                if (isBindPhone != 1) {
                    getHandler().sendEmptyMessage(1);
                    return false;
                }

                int isIdauth = AccountManager.get().getUser().getIs_idauth();
                if (isIdauth != 1) {
                    getHandler().sendEmptyMessage(2);
                    return false;
                }

                return true;
            }
            @JavascriptInterface
            public void jumpwx(String wx) {
                Message message = Message.obtain();
                message.what = 3;
                message.obj = wx;
                getHandler().sendMessage(message);
            }
        }, "YpUtil");
    }

    public void loadUrl(String url) {
        // On Android releases 4.4.3 and 4.4.4 the page is not loaded directly: a stub HTML
        // document with a base URL is loaded, and its script redirects to the target, so the URL
        // is embedded in a JavaScript string literal and must be escaped. Every other release
        // loads the URL directly with an explicit Referer header.
        if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
            /* Android4.4.4 Fool */
            webView.loadDataWithBaseURL("http://web.example", "<script>window.location.href=\""
                    + escapeJsString(url) + "\";</script>", "text/html", "utf-8", null);
        } else {
            /* 添加网页跳转时Referer字段 */
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", "http://web.example");
            webView.loadUrl(url, extraHeaders);
        }
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ":/?#[]@!$&()*+,;=-._~%".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(ResourceUtil.getLayoutId(this, "ppa_webview_float_acticity"));
        Intent i = this.getIntent();
        url = i.getStringExtra("url");
        title = i.getStringExtra("title");
        initViews();

        // The handler is created after initViews has started the page load, and the bridge reads
        // it through getHandler each time it posts.
        handler = new WithdrawHandler(this);
    }

    private Handler getHandler() {
        return handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.dwithLine("float web activity finish");
        if (null != webView) {
            webViewLayout.removeView(webView);
            webView.destroy();
        }
        // After this getHandler returns null, so bridge calls that arrive once the activity is
        // destroyed have no handler to post to.
        handler = null;
    }

    @Override
    public void onClick(View v){
        if (v.getId() == ResourceUtil.getId(this, "strategy_layout_back")) {
            this.finish();
        }
        else if (v.getId() == ResourceUtil.getId(this, "refresh")) {
            if (this.webView != null) {
                this.webView.reload();
            }
        }
        else if (v.getId() == ResourceUtil.getId(this, "close")) {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Steps back through the WebView's own history first, and leaves the activity only when
        // there is no earlier page.
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        }else {
            this.finish();
        }
    }
}
