/*
 * Shows the dialog described by the configs passed in its arguments. setupViews reads uid, nick,
 * platform and the "config" list, then pickConfigs keeps the type-1 config as mainConfig and the
 * type-2 config as popupConfig. bindViews finds the views by resource name. setupListeners fills
 * texts and visibility from mainConfig, so it only has data after setupViews has run. loadData
 * wires the clicks, which read mainConfig when tapped. Button actions run through performAction,
 * and the dialog registers itself with ZenvaRioManager on create and clears that link on destroy.
 */
package app.zenvario;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.zenvario.model.ZenvaRioConfig;
import app.config.SdkConfig;
import app.net.http.HttpUtils;
import app.sdk.init.SdkSession;
import app.ui.dialog.BaseDialogFragment;
import app.util.Logger;
import sdk.login.AppState;

import java.lang.ref.WeakReference;
import java.util.List;

public class ZenvaRioDialog extends BaseDialogFragment {
    public String nickname;
    public String uid;
    public String platform;
    public View dividerView;
    public TextView policyTipView;
    public Button negativeButton;
    public TextView detailView;
    public TextView policyView;
    public TextView warmTipView;
    public Button positiveButton;
    /**
     * Set from the type-1 config, whose content, tips, detail link and buttons fill the dialog.
     */
    public ZenvaRioConfig mainConfig;
    /**
     * Set from the type-2 config; its content and detail are shown as a float tip when the popup
     * is closed.
     */
    public ZenvaRioConfig popupConfig;
    public List<ZenvaRioConfig> configs;
    public TextView switchAccountView;
    /**
     * Starts from the main config's beforeStart and is the value formatCountdownText renders.
     */
    public int remainingSeconds;

    @Override
    public void bindViews(View view) {
        // Ids are resolved by name at runtime, so the layout named by getLayoutName must define
        // each of these names.
        this.switchAccountView = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "tv_switch_account"));
        this.policyView = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "tv_public_policy"));
        this.policyTipView = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "tv_public_policy_tip"));
        this.warmTipView = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "tv_warm_tip"));
        this.detailView = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "tv_detail"));
        this.negativeButton = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "dlg_btn_negative"));
        this.positiveButton = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "dlg_btn_positive"));
        this.dividerView = view.findViewById(HttpUtils.getIdResId(this.getActivity(), "view_btn_line"));
    }

    @Override
    public void loadData() {
        this.detailView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link opens only when isValidUrl accepts the detail URL; otherwise the tap
                // does nothing.
                if (mainConfig != null && mainConfig.detail != null && HttpUtils.isValidUrl(mainConfig.detail.url)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mainConfig.detail.url));
                    ZenvaRioDialog.this.startActivity(intent);
                }
            }
        });
        this.negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The negative button runs the action of the first configured button and the
                // positive one runs the second, matching the texts set in setupListeners.
                if (mainConfig.buttons != null && mainConfig.buttons.size() > 0) {
                    ZenvaRioDialog.this.performAction(mainConfig.buttons.get(0).action);
                }

            }
        });
        this.positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainConfig.buttons != null && mainConfig.buttons.size() > 1) {
                    ZenvaRioDialog.this.performAction(mainConfig.buttons.get(1).action);
                }

            }
        });
        this.switchAccountView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same condition that decides the view's visibility, including
                // SdkConfig.loadCount being exactly 1.
                boolean canSwitch = mainConfig.switchAccount != null && mainConfig.switchAccount.enabled && SdkConfig.loadCount == 1;
                if (canSwitch) {
                    Logger.logTrace("防沉迷sdk环境 -- 事件触发");
                    SdkSession.SingletonHolder.INSTANCE.login();
                }

            }
        });
    }

    @Override
    public void setupViews() {
        this.uid = this.getArguments().getString("uid");

        this.nickname = this.getArguments().getString("nick");

        this.platform = this.getArguments().getString("platform");

        // The list may be absent; pickConfigs then finds nothing and mainConfig stays null.
        this.configs = this.getArguments().getParcelableArrayList("config");

        this.pickConfigs();
    }

    @Override
    public void setupListeners() {
        // Without a type-1 config no text or visibility is changed, and the layout's defaults
        // remain.
        if (this.mainConfig != null) {
            Logger.logInfo("jdoe", mainConfig.toString());
            if (!TextUtils.isEmpty(this.mainConfig.content)) {
                // From Android N on, the two-argument fromHtml is used, and older versions fall
                // back to the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.policyView.setText(Html.fromHtml(this.mainConfig.content, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.policyView.setText(Html.fromHtml(this.mainConfig.content));
                }
            }

            // countdownTip takes priority over tipText. formatCountdownText also reads tipText as
            // the template holding %before_start%, so both are used in this branch.
            if (!TextUtils.isEmpty(this.mainConfig.countdownTip)) {
                this.policyTipView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.policyTipView.setText(Html.fromHtml(this.formatCountdownText(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.policyTipView.setText(Html.fromHtml(this.formatCountdownText()));
                }
            } else if (!TextUtils.isEmpty(this.mainConfig.tipText)) {
                this.policyTipView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.policyTipView.setText(Html.fromHtml(this.mainConfig.tipText, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.policyTipView.setText(Html.fromHtml(this.mainConfig.tipText));
                }
            } else {
                this.policyTipView.setVisibility(View.GONE);
            }

            // The lines are joined without a separator, so any line breaks must come from the HTML
            // in the tips.
            if (this.mainConfig.warmTips != null && this.mainConfig.warmTips.size() != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.warmTipView.setText(Html.fromHtml(this.joinLines(this.mainConfig.warmTips), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.warmTipView.setText(Html.fromHtml(this.joinLines(this.mainConfig.warmTips)));
                }

                this.warmTipView.setVisibility(View.VISIBLE);
            } else {
                this.warmTipView.setVisibility(View.GONE);
            }

            // The link row appears only when both a title and a URL are present.
            if (this.mainConfig.detail != null && !TextUtils.isEmpty(this.mainConfig.detail.title) && !TextUtils.isEmpty(this.mainConfig.detail.url)) {
                this.detailView.setText(this.mainConfig.detail.title);
                this.detailView.setVisibility(View.VISIBLE);
            } else {
                this.detailView.setVisibility(View.GONE);
            }

            if (this.mainConfig.buttons != null && this.mainConfig.buttons.size() > 0) {
                this.negativeButton.setText(this.mainConfig.buttons.get(0).text);
            }

            // With two buttons, the divider and positive button show and the negative button gets
            // the left-button background. With fewer, it gets the single-button background.
            if (this.mainConfig.buttons != null && this.mainConfig.buttons.size() > 1) {
                this.positiveButton.setText(this.mainConfig.buttons.get(1).text);
                this.positiveButton.setVisibility(View.VISIBLE);
                this.dividerView.setVisibility(View.VISIBLE);
                this.negativeButton.setBackgroundResource(HttpUtils.getDrawableResId(this.getActivity(), "hykb_bg_default_dialog_left_btn"));
            } else {
                this.positiveButton.setVisibility(View.GONE);
                this.dividerView.setVisibility(View.GONE);
                this.negativeButton.setBackgroundResource(HttpUtils.getDrawableResId(this.getActivity(), "hykb_bg_default_dialog_single_btn"));
            }

            if (this.mainConfig.switchAccount != null && this.mainConfig.switchAccount.enabled && SdkConfig.loadCount == 1) {
                this.switchAccountView.setVisibility(View.VISIBLE);
                this.switchAccountView.setText(this.mainConfig.switchAccount.text);
                this.switchAccountView.setEnabled(true);
                this.switchAccountView.setClickable(true);
                Logger.logTrace("防沉迷sdk环境=" + this.mainConfig.switchAccount.text);
            } else {
                this.switchAccountView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public String getLayoutName() {
        return "hykb_anti_dialog_fragment";
    }

    /**
     * Null and an empty list both give an empty string.
     */
    public final String joinLines(List<String> lines) {
        if (lines == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < lines.size(); ++i) {
                sb.append(lines.get(i));
            }

            return sb.toString();
        }
    }

    /**
     * action must be non-null because hashCode is called on it. Each case confirms the string with
     * equals, and unknown actions do nothing.
     */
    public final void performAction(String action) {
        switch (action.hashCode()) {
            case -1369944461:
                if (action.equals("exit_game")) {
                    // 退出游戏或者注销账号
                    this.dismissAllowingStateLoss();

                    // The stored user and last user id are cleared and the heartbeat stops before
                    // error 2005 is reported and the app exits.
                    AppState appState = AppState.Holder.instance;
                    appState.userInfo = null;
                    appState.lastUserId = null;
                    ZenvaRioManager.SingletonHolder.instance.stopBeat();
                    SdkSession.SingletonHolder.INSTANCE.dispatchError(2005, "退出游戏或者注销账号");
                    HttpUtils.exitApp(this.getActivity());
                    return;
                }
                break;
            case -778365585:
                if (action.equals("wssfxx")) {
                    // 打开实名认证页面
                    if (HttpUtils.isFastClick()) {
                        return;
                    }

                    Context activity = this.getActivity();
                    String appVersion = "";
                    try {
                        // The version name is only logged. If the package lookup fails it stays
                        // empty, and the flow continues.
                        appVersion = activity.getPackageManager().getPackageInfo(HttpUtils.GAME_BOX_PACKAGE, 0).versionName;
                    } catch (Exception ignored) {
                    }
                    Logger.logInfo("antisdk", "hykbAppVersion = " + appVersion);
                    // When the isAppVersionAtLeast check fails, the manager's own auth dialog is
                    // shown. Otherwise IdCardActivity is started with request code 1002, which
                    // onActivityResult handles.
                    if (!HttpUtils.isAppVersionAtLeast(this.getActivity(), 237L)) {
                        ZenvaRioManager.SingletonHolder.instance.showAuthDialog(this.getActivity());
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("uid", this.uid);
                        intent.putExtra("nick", this.nickname);
                        intent.putExtra("platform", this.platform);
                        intent.putExtra("app_id", SdkConfig.gameId);
                        intent.putExtra("key", "loginsdk");
                        intent.setComponent(new ComponentName(HttpUtils.GAME_BOX_PACKAGE, "com.xmcy.hykb.app.ui.idcard.IdCardActivity"));
                        this.startActivityForResult(intent, 1002);
                    }
                }
                break;
            case 490126923:
                if (action.equals("exit_popup")) {
                    // 关闭防沉迷弹窗
                    if (this.popupConfig != null) {
                        ZenvaRioManager.SingletonHolder.instance.showFloatTip(this.popupConfig.content, this.popupConfig.detail);
                    }

                    SdkSession.SingletonHolder.INSTANCE.dispatchError(2008, "防沉迷弹窗的关闭");
                    this.dismissAllowingStateLoss();
                    return;
                }
        }

    }

    /**
     * Lays the dialog out again after its texts changed.
     */
    public void refreshLayout() {
        // Does nothing before the view is created or after it is gone.
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    public String formatCountdownText() {
        // For 125 seconds this gives 2 minutes and 5 seconds. For 45 it gives 0 and 45.
        int minutes = this.remainingSeconds < 60 ? 0 : this.remainingSeconds / 60;
        int seconds = this.remainingSeconds >= 60 ? this.remainingSeconds % 60 : this.remainingSeconds;
        // The minutes and seconds fill countdownTip, and that result replaces %before_start% in
        // tipText.
        String countdown = this.mainConfig.countdownTip.replace("%min%", String.valueOf(minutes)).replace("%sec%", String.valueOf(seconds));
        return this.mainConfig.tipText.replace("%before_start%", countdown);
    }



    public final void pickConfigs() {
        int count = this.configs != null ? this.configs.size() : 0;

        // Later configs of the same type overwrite earlier ones, so the last type-1 and the last
        // type-2 win.
        for (int i = 0; i < count; ++i) {
            ZenvaRioConfig config = this.configs.get(i);
            if (config != null) {
                if (config.type == 1) {
                    this.mainConfig = config;
                    this.remainingSeconds = config.beforeStart;
                } else if (config.type == 2) {
                    this.popupConfig = config;
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1002 with result data is handled, and resultCode is not checked.
        if (requestCode == 1002 && data != null) {
            boolean status = data.getBooleanExtra("status", false);

            String msg = data.getStringExtra("msg");
            Logger.logInfo("antisdk", "status = " + status + ", msg = " + msg);
            // A failed result shows msg as a toast and leaves the dialog open. Success stops the
            // heartbeat, sends one beat with SdkManager's current elapsed seconds, then dismisses
            // the dialog.
            if (!status) {
                if (!TextUtils.isEmpty(msg)) {
                    HttpUtils.showToastOnUiThread(this.getActivity(), msg);
                }
            } else {
                ZenvaRioManager.SingletonHolder.instance.stopBeat();
                ZenvaRioManager.SingletonHolder.instance.onBeat(SdkManager.getInstance().elapsedSeconds);
                this.dismissAllowingStateLoss();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this dialog with the manager as its main dialog.
        ZenvaRioManager.SingletonHolder.instance.setMainDialog(this);
    }

    @Override
    public void onDestroy() {
        ZenvaRioManager mgr = ZenvaRioManager.SingletonHolder.instance;
        // The manager's reference is cleared and dropped whichever dialog it points to.
        WeakReference<DialogFragment> ref = mgr.mainDialogRef;
        if (ref != null) {
            ref.clear();
            mgr.mainDialogRef = null;
        }
        super.onDestroy();
    }

}
