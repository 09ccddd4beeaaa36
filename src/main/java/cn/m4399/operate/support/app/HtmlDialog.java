/*
 * Dialog that shows a web page. initContent picks a navigation bar from navStyle, then loads url
 * in the AlWebView with the bridges from createJsBridges. After each finished page the bar's back
 * button is rebound: it steps back through web history when that is possible, otherwise it closes
 * the dialog. A load error hides the web view behind a lazily inflated error view, which offers a
 * reload and a shortcut to system settings. The layout comes from params.contentLayout and must
 * contain every web view, stub and bar id looked up here.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.JsBridge;
import cn.m4399.operate.support.component.webview.WebViewCallback;

/**
 * Dialog shows h5 text.
 */
public class HtmlDialog extends AbsDialog implements WebViewCallback {

    protected AlWebView webView;
    protected View errorView;
    protected final String url;

    private NavigationBar navBar;

    /**
     * Navigation bar style: 0 and 1 inflate a navigation bar, others use the dialog title.
     */
    private final int navStyle;

    public HtmlDialog(Activity ctx, String url, int navStyle, DialogParams params) {
        super(ctx, params);
        this.url = url;
        this.navStyle = navStyle;
    }

    /**
     * Builds the bar used for the back and close buttons, so navBar is never null afterwards.
     */
    private NavigationBar setupNavBar() {
        // Styles 0 and 1 inflate a navigation bar into the layout.
        boolean hasNavBar = (navStyle == 0 || navStyle == 1);

        NavigationBar bar;

        if (hasNavBar) {
            // Style 1 puts the bar inside the body, style 0 outside of it.
            boolean inside = navStyle == 1;
            int stub = inside
                    ? ResourceHelper.viewId("m4399_webview_stub_inside_nav")
                    : ResourceHelper.viewId("m4399_webview_stub_outside_nav");
            ViewStub vs = findViewById(stub);
            vs.inflate();
            bar = new NavigationBar(findViewById(ResourceHelper.viewId("m4399_navigation_bar")));
            // Only the outside bar (style 0) gets the title from params; the inside bar gets none
            // here.
            if (!inside) {
                if (null != params.title) {
                    bar.setTitle(params.title);
                }

                if (0 < params.titleRes) {
                    bar.setTitleRes(params.titleRes);
                }
            }
        } else {
            // No navigation bar, use the dialog title.
            if (null != params.title) {
                setTitle(params.title);
            }

            if (0 < params.titleRes) {
                setTitle(params.titleRes);
            }

            // A bar built from the context only, not from the layout, so later listener calls on
            // navBar still have a target.
            bar = new NavigationBar.SimpleNavigationBar(getContext());
        }

        return bar;
    }

    /**
     * Makes the back button close the dialog. Used when there is no web history to step back
     * through, and after a load error.
     */
    private void bindCloseButton() {
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    protected void initViews() {
        applyWidth();
    }

    @Override
    protected void initContent() {
        navBar = setupNavBar();

        // The client below rebinds the bar on every finished page, so the back button always
        // follows the current page's history state.
        webView = findViewById(ResourceHelper.viewId("m4399_webview_parent"));
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (HtmlDialog.this.webView.canGoBack(url)) {
                    navBar.setOnBackClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HtmlDialog.this.webView.goBack();
                        }
                    }).setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDialog();
                        }
                    });
                } else {
                    bindCloseButton();
                }

                super.onPageFinished(view, url);
            }
        });

        // Bind this url the listener.
        webView.load(url, this, createJsBridges());
    }

    /**
     * Overridable close action used by every close binding; by default it just dismisses the
     * dialog.
     */
    protected void closeDialog() {
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Destroy the inner webview.
        WebView wv = webView.findViewById(ResourceHelper.viewId("m4399_native_webview"));
        if (wv != null) {
            wv.destroy();
        }
    }

    /**
     * Add custom jsbridges.
     */
    protected void addJsInterface(Object obj, String interfaceName) {
        // Looks the web view up again rather than relying on the field being assigned already.
        webView = findViewById(ResourceHelper.viewId("m4399_webview_parent"));
        webView.addJsInterface(obj, interfaceName);
    }

    @Override
    public void showLoadError(String failingUrl, String errorCode) {
        // The error view is inflated only on the first failure and reused for later ones.
        if (null == errorView) {
            ViewStub vs = findViewById(ResourceHelper.viewId("m4399_webview_stub_error_view"));
            errorView = vs.inflate();
        }

        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        bindCloseButton();

        // action button
        errorView.findViewById(ResourceHelper.viewId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry swaps the views back and reloads the dialog's own url, not the
                        // failing one.
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);

                        webView.loadUrl(url);
                    }
                });
        // header
        errorView.findViewById(ResourceHelper.viewId("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The header opens the system settings screen.
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    /**
     * Supply custom jsbridge for the webview.
     */
    protected JsBridge[] createJsBridges() {
        // No bridges by default; subclasses override this to expose objects to the page.
        return new JsBridge[0];
    }
}
