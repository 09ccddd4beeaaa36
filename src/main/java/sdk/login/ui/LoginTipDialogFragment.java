/*
 * Shows a login-related tip dialog whose text, button labels and button actions come from an
 * ErrorInfo stored under the "tip" argument. bindViews finds the three views, loadData attaches
 * the click listeners, setupViews reads the argument and setupListeners fills the views; setTip
 * swaps the content later. Each click maps the tip's action code to one of six constants in
 * handleAction, which dismisses, reports a code through SdkSession, logs out, exits the app or
 * opens a page. While alive the dialog is registered on AppState as the progress dialog.
 */
package sdk.login.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.net.http.HttpUtils;
import app.ui.dialog.BaseDialogFragment;
import app.sdk.init.SdkSession;
import sdk.login.AppState;
import login.model.ErrorInfo;

import java.lang.ref.WeakReference;

/**
 * <p>描述：登录相关的提示界面。</p>
 *
 */

public class LoginTipDialogFragment extends BaseDialogFragment {
    /**
     * 提示弹窗关闭
     */
    public static final int ACTION_REDPACKET_DISMISS_TIP = 20001;
    /**
     * 提示弹窗点击下载
     */
    public static final int ACTION_REDPACKET_DOWNLOAD_APP = 20002;
    /**
     * 提示弹窗退出游戏
     */
    public static final int ACTION_REDPACKET_CLOSE_GAME = 20003;

    /**
     * 抢登弹窗退出登录
     */
    public static final int ACTION_DUPLICATE_EXIT_LOGIN = 20004;
    /**
     * 抢登弹窗重新登录
     */
    public static final int ACTION_DUPLICATE_RE_LOGIN = 20005;
    /**
     * 抢登弹窗关闭
     */
    public static final int ACTION_DUPLICATE_DISMISS_TIP = 20006;


    /**
     * 提示文本
     */
    public TextView tipText;
    /**
     * 左边的按钮
     */
    public Button negativeButton;
    /**
     * 右边的按钮
     */
    public Button positiveButton;
    /**
     * 提示信息
     */
    public ErrorInfo tip;

    @Override
    public String getLayoutName() {
        return "hykb_login_tip_dialog_fragment";
    }

    @Override
    public void bindViews(View parent) {
        // Views are looked up by name through HttpUtils.getIdResId, so these names must match the
        // layout's view ids.
        tipText = parent.findViewById(HttpUtils.getIdResId(getActivity(), "tv_tip_content"));
        negativeButton = parent.findViewById(HttpUtils.getIdResId(getActivity(), "dlg_btn_negative"));
        positiveButton = parent.findViewById(HttpUtils.getIdResId(getActivity(), "dlg_btn_positive"));
    }

    @Override
    public void loadData() {
        // The listeners read tip at click time, so a tip replaced through setTip takes effect
        // without registering them again.
        negativeButton.setOnClickListener(new NegativeClickListener());
        positiveButton.setOnClickListener(new PositiveClickListener());
    }

    @Override
    public void setupViews() {
        // Needs an arguments bundle; if no tip was stored this is null and setupListeners leaves
        // the views as they are.
        tip = getArguments().getParcelable("tip");
    }

    @Override
    public void setupListeners() {
        // With a positive label both buttons show and the negative one gets the left-button
        // background; without one the positive button is hidden and the negative one gets the
        // single-button background.
        if (tip != null) {
            tipText.setText(tip.message);
            negativeButton.setText(tip.negativeText);
            if (!TextUtils.isEmpty(tip.positiveText)) {
                positiveButton.setText(tip.positiveText);
                positiveButton.setVisibility(View.VISIBLE);
                negativeButton.setBackgroundResource(HttpUtils.getDrawableResId(getActivity(),
                        "hykb_bg_default_dialog_left_btn"));
            } else {
                positiveButton.setVisibility(View.GONE);
                negativeButton.setBackgroundResource(HttpUtils.getDrawableResId(getActivity(),
                        "hykb_bg_default_dialog_single_btn"));
            }
        }
    }

    /**
     * Shows another tip in this dialog, at once when its views are bound.
     */
    public void setTip(ErrorInfo info) {
        tip = info;
        // Storing the tip in the arguments as well lets setupViews read it again when the views
        // are built anew.
        getArguments().putParcelable("tip", info);
        // tipText is set only by bindViews, so before that the tip is just stored and shown once
        // the views are filled.
        if (tipText != null) {
            setupListeners();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this dialog on AppState; onDestroy drops that registration.
        AppState.Holder.instance.setProgressDialog(this);
    }

    @Override
    public void onDestroy() {
        AppState appState = AppState.Holder.instance;
        // Clears whichever progress-dialog reference AppState holds and nulls the field, so later
        // code sees no dialog.
        WeakReference<DialogFragment> progressDialogRef = appState.progressDialogRef;
        if (progressDialogRef != null) {
            progressDialogRef.clear();
            appState.progressDialogRef = null;
        }
        super.onDestroy();
    }

    /**
     * 处理各个按钮的事件
     *
     * @param action 动作
     */
    public final void handleAction(int action) {
        switch (action) {
            case ACTION_REDPACKET_CLOSE_GAME:
                // 退出游戏
                if (HttpUtils.isFastClick()) {
                    return;
                }
                dismissAllowingStateLoss();
                SdkSession.SingletonHolder.INSTANCE.dispatchError(2005, "退出游戏或者注销账号");
                HttpUtils.exitApp(getActivity());
                break;
            case ACTION_REDPACKET_DISMISS_TIP:
                // 关闭提示框
                SdkSession.SingletonHolder.INSTANCE.dispatchError(2009, "关闭游戏盒瞎子啊弹窗");
                dismissAllowingStateLoss();
                break;
            case ACTION_REDPACKET_DOWNLOAD_APP:
                // 打开下载页面
                if (HttpUtils.isFastClick()) {
                    return;
                }
                // The dialog stays open after the page is opened.
                HttpUtils.openUrlInBrowser(getActivity(), "https://m.gamebox.example/qd-pay.html");
                break;
            case ACTION_DUPLICATE_EXIT_LOGIN:
                // 退出登录
                dismissAllowingStateLoss();
                // Dismisses first, then logs out through SdkSession; no code is dispatched here.
                SdkSession.SingletonHolder.INSTANCE.logout();
                break;
            case ACTION_DUPLICATE_RE_LOGIN:
                // 重新登录
                SdkSession.SingletonHolder.INSTANCE.dispatchError(2006, "重新登录");
                break;
            case ACTION_DUPLICATE_DISMISS_TIP:
                // 关闭提示框
                SdkSession.SingletonHolder.INSTANCE.dispatchError(2007, "关闭抢登弹窗");
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }


    /**
     * 左边按钮的点击事件监听器
     */
    public class NegativeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Runs whatever action code the current tip carries, e.g. 20003 closes the game.
            handleAction(tip.negativeAction);
        }
    }

    /**
     * 右边按钮的点击监听器
     */
    public class PositiveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The label is checked again, so a hidden positive button does nothing even if a click
            // reaches it.
            if (!TextUtils.isEmpty(tip.positiveText)) {
                handleAction(tip.positiveAction);
            }
        }
    }
}
