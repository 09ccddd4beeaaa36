/*
 * Dialog telling the integrator that the anti-addiction service is not enabled, with one button
 * that exits the app. bindViews resolves view ids by name inside the layout named by
 * getLayoutName. setupListeners and loadData then use those fields, so they depend on bindViews
 * having run first.
 */
package com.m3839.union.fcm.internal;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.dialog.BaseDialogFragment;
import app.net.http.HttpUtils;

public class ConfigErrorDialog extends BaseDialogFragment {

    public Button negativeButton;
    public TextView titleView;
    public TextView contentView;

    @Override
    public void loadData() {
        negativeButton.setOnClickListener(new ExitButtonListener(this));
    }

    @Override
    public void setupViews() {
    }

    /**
     * Sets the fixed texts only. Click handling is attached in loadData.
     */
    @Override
    public void setupListeners() {
        titleView.setText("接入提示");
        contentView.setText("防沉迷sdk接入流程有异常（未在开发者平台申请开通平台防沉迷服务），请检查确认。");
        negativeButton.setText("退出游戏");
    }

    @Override
    public void bindViews(View view) {
        titleView = view.findViewById(HttpUtils.getIdResId(getActivity(),"tv_tip_title"));// 标题
        contentView = view.findViewById(HttpUtils.getIdResId(getActivity(),"tv_tip_content"));// 提示内容
        negativeButton= view.findViewById(HttpUtils.getIdResId(getActivity(),"dlg_btn_negative"));// 退出
    }

    @Override
    public String getLayoutName() {
        return "fcm_config_error_dialog";
    }
}
