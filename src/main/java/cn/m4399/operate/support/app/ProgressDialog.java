/*
 * Creates the platform progress dialog lazily in show, with the message resource given at
 * construction; dismiss closes it and drops the reference.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.ResourceHelper;

/**
 * A modal loading dialog. Showing it for an invalid activity shows nothing, and dismissing it is
 * safe at any time.
 */
public class ProgressDialog {
    private final Activity activity;
    private final int messageRes;
    /**
     * Null until show succeeds, and again after dismiss.
     */
    private android.app.ProgressDialog dialog;

    public ProgressDialog(Activity activity, int messageRes) {
        this.activity = activity;
        this.messageRes = messageRes;
    }

    public static ProgressDialog show(Activity activity, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }

    public void show() {
        if (ContextChecker.isValid(activity)) {
            dialog = new android.app.ProgressDialog(activity);
            dialog.setMessage(ResourceHelper.getString(messageRes));
            // Not cancelable, so the back key cannot close it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing() && ContextChecker.isValid(activity)) {
            dialog.dismiss();
        }
        // Cleared even when not dismissed, so a second dismiss does nothing.
        dialog = null;
    }
}
