package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.JsBridge;

/**
 * A web page dialog with an optional close button over the page.
 */
public class BaseHtmlCloseDialog extends HtmlDialog {
    private final boolean showClose;
    protected View contentView;

    public BaseHtmlCloseDialog(Activity activity, boolean showClose, String url, int navStyle, DialogParams params) {
        super(activity, url, navStyle, params);
        // getOwnerActivity() returns this activity for subclasses that need it.
        setOwnerActivity(activity);
        this.showClose = showClose;
    }

    /**
     * Runs once the web view is found and before its page loads. Subclasses add their bridges and
     * web view client here.
     */
    protected void initWebView() {
        contentView = findViewById(ResourceHelper.viewId("m4399_html_content"));
        // The listener is set whether or not the button is shown.
        setViewShown(ResourceHelper.viewId("m4399_html_close"), showClose);
        setClickListener(ResourceHelper.viewId("m4399_html_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    protected JsBridge[] createJsBridges() {
        // HtmlDialog asks for the bridges right before it loads the page, after setting its own
        // web view client.
        initWebView();
        // An override that doesn't call this method skips initWebView, and then the close button
        // is never set up.
        return super.createJsBridges();
    }
}
