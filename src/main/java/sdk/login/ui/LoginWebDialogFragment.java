/*
 * Hosts the login or registration web page in a dialog and ties its lifetime to AppState.
 * setupListeners configures the WebView, exposes a JsBridge to page scripts and loads the login
 * URL built from SdkConfig. onCreate registers the dialog as AppState's login dialog, and
 * onDestroy tears the WebView down and clears that registration together with the pending login
 * callback. Pressing back closes the dialog and reports failure 2003.
 */
package sdk.login.ui;

import android.app.DialogFragment;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.net.http.HttpUtils;
import app.ui.dialog.BaseDialogFragment;
import app.util.Logger;
import app.config.SdkConfig;
import app.config.api.ApiUrls;
import sdk.login.AppState;
import login.bridge.JsBridge;

import java.lang.ref.WeakReference;

/**
 * <p>描述：登录或注册展示的网页</p>
 *
 */

public class LoginWebDialogFragment extends BaseDialogFragment {
    /**
     * WebView，显示web界面
     */
    public WebView webView;

    @Override
    public String getLayoutName() {
        return "hykb_login_web_fragment";
    }

    @Override
    public void bindViews(View parent) {
        webView = parent.findViewById(HttpUtils.getIdResId(getActivity(), "webView"));
    }

    @Override
    public void loadData() {
    }

    @Override
    public void setupViews() {
    }

    @Override
    public void setupListeners() {
        HttpUtils.configureWebSettings(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A transparent view and zero background alpha let the dialog's own layout show behind the
        // page.
        webView.getBackground().setAlpha(0);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.logTrace("加载完成");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.logTrace(error.toString());
                // Load errors only log and show a toast; the dialog stays open.
                HttpUtils.showToastOnUiThread(getActivity(), "加载失败");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }
        });

        JsBridge jsBridge = new JsBridge(getActivity());
        // Page scripts reach the bridge under the name HykbJsInterface, so the page and this name
        // must agree.
        webView.addJavascriptInterface(jsBridge, "HykbJsInterface");
        final String key = "YOUR_LOGIN_KEY";
        String url;
        // testMode picks the plain-http test host, otherwise the https host; both carry
        // orientation, game id, key and SDK version as query values.
        if (ApiUrls.testMode) {
            url = String.format("http://t.gamebox.example/sdk/login.php?orientaion=%s&gid=%s&key=%s&version=%s", SdkConfig.orientation, SdkConfig.gameId, key, SdkConfig.getSdkVersion());
        } else {
            url = String.format("https://www.gamebox.example/sdk/login.php?orientaion=%s&gid=%s&key=%s&version=%s", SdkConfig.orientation, SdkConfig.gameId, key, SdkConfig.getSdkVersion());
        }

        webView.loadUrl(url);
    }

    @Override
    public void hideSystemUi() {
        // Immersive sticky flags hide the status and navigation bars; a swipe shows them briefly
        // before they hide again.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.Holder.instance.setLoginDialog(this);
    }

    @Override
    public void onDestroy() {
        // webView is used without a null check, so bindViews must have run; destroy comes last so
        // the clears run on a live view.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.destroy();
        AppState appState = AppState.Holder.instance;
        WeakReference<DialogFragment> loginDialogRef = appState.loginDialogRef;
        // The login callback is nulled only while a reference is still held, so if the reference
        // was cleared elsewhere the callback stays.
        if (loginDialogRef != null) {
            loginDialogRef.clear();
            appState.loginDialogRef = null;
            appState.loginCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackKey() {
        this.dismissAllowingStateLoss();
        // Back counts as a cancelled login with code 2003, the same code AuthorizeFragment reports
        // for a cancelled or unrecognized result; returning true consumes the key.
        AppState.Holder.instance.notifyResult(false, 2003);
        return true;
    }
}
