/*
 * Shows the teen-mode page and wires its buttons. bindModeButtons is shared with
 * HykbFcmNewModeActivity, which uses the same layout. The open flag decides which buttons show,
 * and each action button launches HykbPasswordActivity with its own action, title, hint and button
 * text.
 */
package com.m3839.fcm.sdk.internal.ui;

import android.os.Bundle;
import android.view.View;

import app.resource.ResourceViews;

/**
 * The teen-mode page. Off ("key_fcm_is_open" false): a button to switch it on by setting a
 * password. On: buttons to change the password or to switch teen mode off.
 */
public class HykbFcmModeActivity extends HykbBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("hykb_activity_fcm_mode", "layout", getPackageName()));
        // Without the extra the page shows the off state.
        bindModeButtons(this, getIntent().getBooleanExtra("key_fcm_is_open", false));
    }

    static void bindModeButtons(final HykbBaseActivity page, boolean open) {
        View openButton = ResourceViews.findViewByName(page, page.getResources(), "btn_open_fcm", "id");
        View modifyButton = ResourceViews.findViewByName(page, page.getResources(), "btn_modify_password", "id");
        View closeButton = ResourceViews.findViewByName(page, page.getResources(), "btn_close_fcm", "id");
        // When open is true, only the modify and close-mode buttons show; when false, only the
        // open button shows. The close-page button is wired in both states.
        openButton.setVisibility(open ? View.GONE : View.VISIBLE);
        modifyButton.setVisibility(open ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(open ? View.VISIBLE : View.GONE);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three launches passes an empty password; only the action string and
                // the texts differ between buttons.
                HykbPasswordActivity.launchPage(page, "set_password", "设置密码", "启动青少年模式，需先设置独立密码", "下一步", "");
            }
        });
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HykbPasswordActivity.launchPage(page, "modify_password", "修改密码", "请输入原密码", "下一步", "");
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HykbPasswordActivity.launchPage(page, "close_fcm", "关闭青少年模式", "请输入密码确认", "下一步", "");
            }
        });
        ResourceViews.findViewByName(page, page.getResources(), "btn_close", "id").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes whichever page the buttons were bound to, including the new-mode page
                // when called from there.
                page.finish();
            }
        });
    }
}
