/*
 * Shows a consent dialog for one-key login, with its layout taken from the current login
 * provider's UI config. Cancel only dismisses the dialog. Confirm runs the subclass's
 * onConfirmClick and then dismisses. A prompt line names the operator's privacy policy and the
 * SDK's quick-auth agreement, and each name becomes a link that calls its own subclass hook.
 * Subclasses supply the three actions and do not handle any view wiring.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkManager;

/**
 * One-key login authorization dialog with privacy links.
 */
abstract class PrivacyAuthDialog extends Dialog {

    PrivacyAuthDialog(Context context) {
        super(context, ResourceHelper.styleId("CtAuthDialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the active login provider to be a WoProvider, or a ClassCastException
        // is thrown here. The layout must contain the cancel, confirm and privacy views that are
        // looked up below.
        setContentView(((WoProvider) SdkManager.getInstance().getLoginProvider()).getUiConfig().getAuthDialogLayout());

        findViewById(ResourceHelper.viewId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(ResourceHelper.viewId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs before dismiss, so the subclass acts while the dialog is still
                // showing.
                onConfirmClick();
                dismiss();
            }
        });

        TextView privacyText = findViewById(ResourceHelper.viewId("ct_account_dialog_privacy"));
        final ClickableTextHelper helper = new ClickableTextHelper(privacyText);
        final String eOperatorPrivacy = ResourceHelper.getString(
                ResourceHelper.stringId("unicom_link_privacy_name"));
        final String ePrivacy = ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_quick_auth_agreement"));
        // The same two strings are passed to the formatter and to the clickable entries, so each
        // link is keyed on exactly the text inserted into the prompt.
        helper.setText(
                ResourceHelper.format(ResourceHelper.stringId("al_two_formatter_privacy_prompt"),
                        eOperatorPrivacy, ePrivacy),
                ClickableTextHelper.clickable(eOperatorPrivacy, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPrivacyClick();
                    }
                }),
                ClickableTextHelper.clickable(ePrivacy, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAgreementClick();
                    }
                })
        );
    }

    /**
     * Called from the confirm button just before the dialog closes.
     */
    abstract void onConfirmClick();

    /**
     * Called when the quick-auth agreement link in the prompt is tapped. The dialog stays open.
     */
    abstract void onAgreementClick();

    /**
     * Called when the operator privacy link in the prompt is tapped. The dialog stays open.
     */
    abstract void onPrivacyClick();
}
