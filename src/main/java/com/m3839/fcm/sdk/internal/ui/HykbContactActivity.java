/*
 * Shows the guardian the contact text from the dialog config, and closes when the close button is
 * pressed.
 */
package com.m3839.fcm.sdk.internal.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.fcm2.FcmManager;
import app.resource.ResourceViews;

/**
 * "找回密码": tells the guardian whom to contact for the teen-mode password.
 */
public class HykbContactActivity extends HykbBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and the views are found by resource name in the host app's package.
        setContentView(getResources().getIdentifier("hykb_activity_contact", "layout", getPackageName()));
        // With no dialog config the text view gets null, which shows as empty.
        String contact = FcmManager.InstanceHolder.instance.dialogConfig == null ? null
                : FcmManager.InstanceHolder.instance.dialogConfig.contact;
        ((TextView) ResourceViews.findViewByName(this, getResources(), "tv_content", "id")).setText(contact);
        ResourceViews.findViewByName(this, getResources(), "btn_close", "id").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
