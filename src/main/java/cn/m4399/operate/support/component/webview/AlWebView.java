package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.m4399.operate.ResourceHelper;

/**
 * Holds the SDK's web view (id m4399_native_webview) with JavaScript on.
 */
public class AlWebView extends FrameLayout {
    private final WebView webView;
    private WebViewCallback callback;
    /**
     * The first page of the latest load; canGoBack stops there.
     */
    private String startUrl;

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(ResourceHelper.viewId("m4399_native_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Registers the bridges, then loads the page; load errors go to the callback.
     */
    public void load(String url, WebViewCallback callback, JsBridge... bridges) {
        this.callback = callback;
        startUrl = url;
        // Bridges are added before loadUrl so the first page can already reach them.
        for (JsBridge bridge : bridges) {
            addJsInterface(bridge.target, bridge.name);
        }
        webView.loadUrl(url);
    }

    /**
     * Read by AlWebViewClient; it is null until load has been called.
     */
    WebViewCallback callback() {
        return callback;
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setWebViewClient(AlWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /**
     * Back walks the page history until the first page.
     */
    public boolean canGoBack(String currentUrl) {
        // Also false on the start page when the web view still holds older history, for example
        // from an earlier load.
        return webView.canGoBack() && !TextUtils.equals(currentUrl, startUrl);
    }

    public void goBack() {
        webView.goBack();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Runs a "javascript:" url in the page, on the main thread from any thread.
     */
    public void runJs(final String js) {
        // post runs the url on the view's UI thread, where WebView calls must happen.
        post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }
}
