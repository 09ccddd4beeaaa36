package com.m3839.fcm.sdk.internal.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The end page shown outside the allowed play time ("continue_fcm"): the rule text, a button to
 * close teen mode with the password, and the exit button. Back does not leave it.
 */
public class HykbFcmEndActivity extends HykbPasswordActivity {

    /**
     * Starts from the caller's activity, so no new-task flag is needed; the extras are read by the
     * password page this class extends.
     */
    public static void start(Activity activity, String action, String title, String content, String buttonText, String password) {
        Intent intent = new Intent(activity, HykbFcmEndActivity.class);
        intent.putExtra("key_action", action);
        intent.putExtra("key_title", title);
        intent.putExtra("key_content", content);
        intent.putExtra("key_button_text", buttonText);
        intent.putExtra("key_password", password);
        activity.startActivity(intent);
    }
}
