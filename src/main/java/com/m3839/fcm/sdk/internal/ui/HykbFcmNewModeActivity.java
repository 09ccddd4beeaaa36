package com.m3839.fcm.sdk.internal.ui;

import android.os.Bundle;

import app.fcm2.ActivityStack;

/**
 * Shown once teen mode is switched on: closes the pages before it ("key_fcm_close_all_pre") and
 * offers the same buttons as the teen-mode page.
 */
public class HykbFcmNewModeActivity extends HykbBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("key_fcm_close_all_pre", false)) {
            // super.onCreate has already put this page on the stack, so it stays while the pages
            // before it close.
            ActivityStack.getInstance().finishExcept(HykbFcmNewModeActivity.class);
        }
        setContentView(getResources().getIdentifier("hykb_activity_fcm_mode", "layout", getPackageName()));
        // Here a missing extra counts as on, unlike on the teen-mode page.
        HykbFcmModeActivity.bindModeButtons(this, getIntent().getBooleanExtra("key_fcm_is_open", true));
    }
}
