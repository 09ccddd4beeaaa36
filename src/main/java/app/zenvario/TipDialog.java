/*
 * Shows a tip dialog with an optional warm tip line, a policy text taken from
 * SdkConfig.networkErrorMessage and a single exit button. In onCreate the fragment registers
 * itself with ZenvaRioManager through a weak reference, and onDestroy clears that reference. The
 * exit button dismisses the dialog, reports code 2005 through SdkSession and then calls
 * HttpUtils.exitApp.
 */
package app.zenvario;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.config.SdkConfig;
import app.net.http.HttpUtils;
import app.sdk.init.SdkSession;
import app.ui.dialog.BaseDialogFragment;
import app.util.Logger;

public class TipDialog extends BaseDialogFragment {

    public TextView warmTipText;
    public TextView publicPolicyText;
    public Button exitButton;


    /**
     * Takes no arguments, because every text comes from static SdkConfig fields when
     * setupListeners runs.
     */
    public static TipDialog newInstance() {
        return new TipDialog();
    }

    @Override
    public String getLayoutName() {
        return "hykb_anti_tip";
    }

    @Override
    public void bindViews(View view) {
        publicPolicyText = view.findViewById(HttpUtils.getIdResId(getActivity(), "tv_public_policy"));
        warmTipText = view.findViewById(HttpUtils.getIdResId(getActivity(), "tv_warm_tip"));
        exitButton = view.findViewById(HttpUtils.getIdResId(getActivity(), "dlg_btn_negative"));
    }

    @Override
    public void loadData() {
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SDK listeners receive code 2005 before HttpUtils.exitApp runs, so they learn why
                // the game is closing.
                TipDialog.this.dismissAllowingStateLoss();
                SdkSession.SingletonHolder.INSTANCE.dispatchError(2005, "退出游戏或者注销账号");

                Logger.logTrace("HykbTipDialogFragment --> killAllProcess");
                HttpUtils.exitApp(TipDialog.this.getActivity());

            }
        });
    }

    @Override
    public void setupListeners() {
        // An empty SdkConfig.warmTip hides the warm tip line entirely instead of showing a blank
        // line.
        if (TextUtils.isEmpty(SdkConfig.warmTip)) {
            warmTipText.setVisibility(View.GONE);
        } else {
            warmTipText.setVisibility(View.VISIBLE);
            warmTipText.setText(SdkConfig.warmTip);
        }
        // The policy line always shows SdkConfig.networkErrorMessage, whether or not the warm tip
        // is visible.
        publicPolicyText.setText(SdkConfig.networkErrorMessage);
        // The button text is fixed here and does not come from SdkConfig.
        exitButton.setText("退出游戏");
    }

    @Override
    public void setupViews() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        manager.setTipDialog(this);
    }

    @Override
    public void onDestroy() {
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        // Only the weak reference is cleared; the strong manager.tipDialog field that ShowTipTask
        // assigns is not reset here.
        if (manager.tipDialogRef != null) {
            manager.tipDialogRef.clear();
            manager.tipDialogRef = null;
        }
        super.onDestroy();
    }
}
