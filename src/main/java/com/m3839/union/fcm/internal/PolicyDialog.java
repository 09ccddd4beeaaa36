/*
 * Dialog that shows the loginSwitch content with a single confirm button. newInstance stores the
 * content in the fragment arguments. setupViews reads it back, setupListeners writes it into the
 * view, and loadData attaches KnowClickListener. Views are looked up by name in the layout that
 * getLayoutName returns.
 */
package com.m3839.union.fcm.internal;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.dialog.BaseDialogFragment;
import app.net.http.HttpUtils;

public class PolicyDialog extends BaseDialogFragment {

    public TextView contentView;
    public TextView confirmButton;
    public String content;


    /**
     * Content goes into the arguments bundle rather than a field, so the fragment framework keeps
     * it when the dialog is recreated.
     */
    public static PolicyDialog newInstance(String content) {
        PolicyDialog dialog= new PolicyDialog();

        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void loadData() {
        confirmButton.setOnClickListener(new KnowClickListener(this));
    }

    @Override
    public void setupViews() {
        // setupListeners reads this field, so it relies on setupViews having run first.
        content = getArguments().getString("content");
    }

    @Override
    public void setupListeners() {
        contentView.setText(content);
        confirmButton.setText("去认证");
    }

    @Override
    public void bindViews(View view) {
        contentView = view.findViewById(HttpUtils.getIdResId(getActivity(), "tv_content")); // 提示内容
        confirmButton = view.findViewById(HttpUtils.getIdResId(getActivity(), "tv_know")); // 去认证按钮
    }

    @Override
    public String getLayoutName() {
        return "fcm_login_policy";
    }
}
