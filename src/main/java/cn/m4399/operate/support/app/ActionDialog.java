/*
 * Dialog whose initViews builds a title row and up to two action buttons from DialogParams. The
 * title view is filled and then hidden when neither text nor resource is set. Each button stub is
 * inflated only when it has a label, and each listener is wrapped so it receives this dialog and
 * the matching BUTTON_ constant. With both buttons a vertical divider is inflated, with one the
 * button gets the single-button background, and with none the action area and its containers are
 * hidden. The width is applied last; body content is left to subclasses through initContent.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;

/**
 * Do actions for dialog view.
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity ctx, DialogParams params) {
        super(ctx, params);
    }

    /**
     * True when the text is non-empty or the resource id is positive; for example, null text with
     * res 0 gives false, so that button is never inflated.
     */
    private boolean hasContent(CharSequence content, int contentRes) {
        return !TextUtils.isEmpty(content) || contentRes > 0;
    }

    @Override
    protected void initViews() {
        boolean showTitle;

        if (null != params.title) {
            setTitle(params.title);
        }

        // When both are given, the resource title is written second and so replaces the text
        // title.
        if (0 < params.titleRes) {
            setTitle(params.titleRes);
        }

        // Hide title view if there is no title.
        showTitle = !TextUtils.isEmpty(this.params.title) || this.params.titleRes > 0;
        // Hides the title view with GONE so it takes no space when no title was set.
        View title = findViewById(ResourceHelper.viewId("m4399_id_tv_dialog_title"));
        if (title != null) {
            title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        }

        boolean hasNegative = hasContent(this.params.negativeText, this.params.negativeRes);
        if (hasNegative) {
            // Replace the default view with the click event if available.
            inflateStub(ResourceHelper.viewId("m4399_id_stub_negative_container"));
            // Text takes priority, and the resource is used only when the text is empty. For
            // example, negativeText "" with negativeRes 5 shows resource 5.
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextResource(ResourceHelper.viewId("m4399_id_tv_negative"), params.negativeRes);
            } else {
                setTextString(ResourceHelper.viewId("m4399_id_tv_negative"), params.negativeText);
            }
            // Without a listener the button is still shown, but no click handler is attached here.
            if (params.negativeListener != null) {
                setActionClickListener(
                        ResourceHelper.viewId("m4399_id_tv_negative"),
                        BUTTON_NEGATIVE, params.negativeListener);
            }
        }

        boolean hasPositive = hasContent(this.params.positiveText, params.positiveRes);
        if (hasPositive) {
            // Replace the default view with the click event if available.
            inflateStub(ResourceHelper.viewId("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.positiveText)) {
                setTextResource(ResourceHelper.viewId("m4399_id_tv_positive"), params.positiveRes);
            } else {
                setTextString(ResourceHelper.viewId("m4399_id_tv_positive"), params.positiveText);
            }
            if (params.positiveListener != null) {
                setActionClickListener(
                        ResourceHelper.viewId("m4399_id_tv_positive"),
                        BUTTON_POSITIVE, params.positiveListener);
            }
        }

        // Hide action container if there are neither positive button nor negative button.
        setViewShown(ResourceHelper.viewId("m4399_id_dialog_actions_container"), hasNegative || hasPositive);

        // Two buttons: only the divider stub is added and both keep their default styling.
        if (hasNegative && hasPositive) {
            inflateStub(ResourceHelper.viewId("m4399_id_stub_vertical_divider"));
        } else {
            // One button: the buttons found here come from the stubs inflated above, and only the
            // negative one is also recolored to the primary color.
            if (hasNegative) {
                TextView negative = findViewById(ResourceHelper.viewId("m4399_id_tv_negative"));
                negative.setTextColor(ResourceHelper.getColor(ResourceHelper.colorId("m4399_color_primary")));
                negative.setBackgroundResource(ResourceHelper.drawableId("m4399_ope_support_dialog_btn_single_bg"));
            }
            if (hasPositive) {
                View positive = findViewById(ResourceHelper.viewId("m4399_id_tv_positive"));
                positive.setBackgroundResource(ResourceHelper.drawableId("m4399_ope_support_dialog_btn_single_bg"));
            }
            // No buttons: the container and divider views are hidden as well, when the layout has
            // them.
            if (!hasNegative && !hasPositive) {
                View tmp = findViewById(ResourceHelper.viewId("m4399_id_ll_container"));
                if (null != tmp) {
                    tmp.setVisibility(View.GONE);
                }
                tmp = findViewById(ResourceHelper.viewId("m4399_id_divider"));
                if (null != tmp) {
                    tmp.setVisibility(View.GONE);
                }
            }
        }

        applyWidth();
    }

    /**
     * Wraps a DialogInterface listener in a view click handler, passing this dialog and which.
     * Nothing here dismisses the dialog, so the listener must do that itself when needed.
     */
    protected void setActionClickListener(int rid, final int which, final DialogInterface.OnClickListener listener) {
        final View click = findViewById(rid);
        if (null != click) {
            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
