/*
 * Web view client for AlWebView: a failed page load goes to the view's callback, http and https
 * links load in place, and any other scheme is offered to another app through a view intent.
 */
package cn.m4399.operate.support.component.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.Logger;

/**
 * Hands a page's load errors to its callback, and other apps' links (tel:, market:, ...) to those
 * apps.
 */
public class AlWebViewClient extends WebViewClient {
    private final Context context;
    private final AlWebView webView;

    public AlWebViewClient(Context context, AlWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // No callback exists until AlWebView.load sets one; the numeric code is passed on as text,
        // so -2 arrives as "-2".
        if (webView.callback() != null) {
            webView.callback().showLoadError(failingUrl, String.valueOf(errorCode));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app for %s", url);
        }
        // The link counts as handled even when no app took it, so the web view never tries to load
        // a non-web scheme itself.
        return true;
    }
}
