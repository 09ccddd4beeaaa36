/*
 * Shows a full-screen dialog whose WebView loads an identity page for the signed-in user, with a
 * query string built from SdkConfig and the UserInfo held in AppState. In onCreate the fragment
 * registers itself with the ZenvaRioManager singleton through a weak reference, and onDestroy
 * wipes the WebView data and drops that reference. setupListeners configures and loads the
 * webView, so it relies on bindViews having set it first. Pressing back closes the dialog and
 * reports code 2008 through SdkSession.
 */
package app.zenvario;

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

import app.config.SdkConfig;
import app.config.api.ApiUrls;
import sdk.login.AppState;
import login.bridge.JsBridge;
import login.model.UserInfo;
import app.net.http.HttpUtils;
import app.sdk.init.SdkSession;
import app.ui.dialog.BaseDialogFragment;
import app.util.Logger;

public class AuthWebDialog extends BaseDialogFragment {

    public WebView webView;

    @Override
    public String getLayoutName() {
        return "hykb_addiction_auth_web_dialog_fragment";
    }

    @Override
    public void bindViews(View view) {
        // The id is resolved by name at runtime through HttpUtils, not through a generated
        // resource constant.
        webView = view.findViewById(HttpUtils.getIdResId(getActivity(), "webView"));
    }

    @Override
    public void setupViews() {

    }

    @Override
    public void setupListeners() {
        HttpUtils.configureWebSettings(webView);
        // The transparent color and the zero-alpha background drawable leave the WebView with no
        // backdrop of its own, so only the page content is drawn.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        // Both callbacks only pass progress and title on to the default handlers.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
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

            // Load errors are only logged; the dialog stays open and nothing is reported to the
            // SDK.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.logTrace("onReceivedError：" + (error != null ? error.toString() : "网页加载失败"));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request, so the page is never loaded over a
                // connection that failed validation.
                handler.cancel();
            }
        });
        JsBridge jsBridge = new JsBridge(getActivity());
        // Scripts in the loaded page reach the JsBridge methods under the name HykbJsInterface.
        webView.addJavascriptInterface(jsBridge, "HykbJsInterface");
        // userInfo must already be set in AppState; a null value throws when its fields are read
        // for the query string.
        UserInfo userInfo = AppState.Holder.instance.userInfo;
        String url;
        String format;
        // testMode picks the test host or the production host; both formats take five values in
        // the same order: orientation, game id, user id, login type, token.
        if (ApiUrls.testMode) {
            format = "https://t.gamecenter.example/sdk/idcard.php?orientaion=%s&gameId=%s&uid=%s&type=%s&token=%s";
        } else {
            format = "https://www.gamecenter.example/sdk/idcard.php?orientaion=%s&gameId=%s&uid=%s&type=%s&token=%s";

        }
        url = String.format(format,
                SdkConfig.orientation, SdkConfig.gameId,
                userInfo.userId, userInfo.loginType, userInfo.token
        );
        webView.loadUrl(url);
    }

    @Override
    public void loadData() {
    }

    @Override
    public boolean onBackKey() {
        // Dismissing with state loss allowed lets the back key close the dialog even after the
        // activity has saved its state; returning true consumes the key.
        this.dismissAllowingStateLoss();
        SdkSession.SingletonHolder.INSTANCE.dispatchError(2008, "防沉迷弹窗的关闭");
        return true;
    }

    @Override
    public void hideSystemUi() {
        // immersive sticky, layout stable, fullscreen, hidden navigation
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        manager.setAuthDialog(this);
    }

    @Override
    public void onDestroy() {
        // Drops this WebView's page cache, saved form data and back/forward history.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        // Only the weak reference is cleared; manager.authDialog, the strong field set by
        // showAuthDialog, still points at this fragment.
        if (manager.authDialogRef != null) {
            manager.authDialogRef.clear();
            manager.authDialogRef = null;
        }
        super.onDestroy();
    }
}
