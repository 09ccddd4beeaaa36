/*
 * Confirm dialog built on ActionDialog: the constructors force the confirm layout, fall back to
 * the medium width when the width is 0, and store an optional message. initContent inflates a
 * scrollable message view only when that message is non-empty.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;

/**
 * Show a confirm dialog.
 */
public class ConfirmDialog extends ActionDialog {

    /**
     * The message is set after the super constructors run; initContent reads it later, when the
     * dialog is created.
     */
    public ConfirmDialog(Activity ctx, DialogParams builder, CharSequence content) {
        this(ctx, builder);
        message = content;
    }

    public ConfirmDialog(Activity ctx, DialogParams builder, int contentResId) {
        this(ctx, builder);
        message = ctx.getString(contentResId);
    }

    public ConfirmDialog(Activity ctx, DialogParams params) {
        // This mutates the caller's params and overwrites any content layout set before. A fresh
        // DialogParams already holds the normal width, so the medium width applies only after
        // setWidth(0).
        super(ctx, params.setContentLayout(ResourceHelper.layoutId("m4399_ope_support_dialog_confirm_layout"))
                // So is the medium width when none is given, before the width is converted.
                .setWidth(params.width == 0 ? ResourceHelper.dimenId("m4399_dialog_width_medium") : params.width));
    }

    private CharSequence message;

    @Override
    protected void initContent() {
        // With a null or empty message the stub stays uninflated and no message area is added.
        if (!TextUtils.isEmpty(message)) {
            ViewStub stub = findViewById(ResourceHelper.viewId("m4399_component_stub_msg_view"));
            stub.inflate();

            TextView tvContent = findViewById(ResourceHelper.viewId("m4399_component_tv_message"));
            tvContent.setMovementMethod(new ScrollingMovementMethod());
            tvContent.setText(message);
        }
    }
}
