package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

/**
 * Shows a minor the tips on the spending limits that the platform gave when it refused an order.
 */
public class AddictionTips {
    /**
     * @param answer the platform's answer; nothing is shown when it holds no tips
     */
    public static void show(final Activity activity, JSONObject answer) {
        final AddictionModel model = new AddictionModel();
        model.parseFromJson(answer);
        // Missing tips or an invalid activity both mean nothing is shown.
        if (TextUtils.isEmpty(model.tips) || !ContextChecker.isValid(activity)) {
            return;
        }
        // Both buttons only close the dialog; the order stays refused.
        DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // The first button takes the platform's text when it gives one.
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .setPositiveButton(ResourceHelper.stringId("m4399_action_confirm"), close)
                .setPositiveButton(model.button1Content, close);
        // Only a count of exactly 2 adds the second button. Any other count shows one button.
        if (model.buttonNum == 2) {
            params.setNegativeButton(model.button2Content, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The second button opens the rules' page when the platform gives one.
                    if (model.showDetail && !TextUtils.isEmpty(model.detailUrl)) {
                        UiHelper.startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(model.detailUrl)));
                    }
                    // The dialog is dismissed whether or not a page was opened.
                    dialog.dismiss();
                }
            });
        }
        ConfirmDialog dialog = new ConfirmDialog(activity, params, model.tips);
        dialog.show();
        // The dim comes from the platform's transparency and is applied after show. A dialog
        // without a window keeps its default dim.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(model.transparency);
        }
    }
}
