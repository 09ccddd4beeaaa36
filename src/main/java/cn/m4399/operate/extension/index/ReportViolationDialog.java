package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.support.component.webview.JsBridge;

/**
 * The report page; it closes the dialog through "reportViolation" once the report is sent.
 */
class ReportViolationDialog extends UserCenterHtmlDialog {
    /**
     * @param params the dialog's params, or null for the defaults
     */
    ReportViolationDialog(Activity activity, DialogParams params, String title, String url) {
        // A null params becomes the default DialogParams.
        super(activity, params == null ? new DialogParams() : params, title, url);
        // getOwnerActivity() in ReportBridge.close relies on this being set.
        setOwnerActivity(activity);
    }

    @Override
    protected JsBridge[] createJsBridges() {
        // Only "reportViolation" is returned, so the parent's bridges aren't added to the page.
        return new JsBridge[]{new JsBridge(new ReportBridge(), "reportViolation")};
    }

    @Keep
    public class ReportBridge {
        @JavascriptInterface
        public void close() {
            // JavaScript calls arrive off the UI thread, so the dialog is closed on it.
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                }
            });
        }
    }
}
