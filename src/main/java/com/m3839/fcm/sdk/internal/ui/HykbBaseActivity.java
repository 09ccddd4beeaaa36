package com.m3839.fcm.sdk.internal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import app.fcm2.ActivityStack;

/**
 * Base of the teen-mode pages: each page is on ActivityStack while it exists.
 */
public class HykbBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView; asking for a window feature after
        // content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so a page being destroyed is off the stack.
        ActivityStack.getInstance().activities.remove(this);
        super.onDestroy();
    }
}
