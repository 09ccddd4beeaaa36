/*
 * Opens the contact page on top of the password page when the player taps the find-password
 * control.
 */
package app.listener;

import android.content.Intent;
import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbContactActivity;
import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

/**
 * "找回密码": opens the contact page.
 */
public class ForgetPasswordClickListener implements View.OnClickListener {
    public final HykbPasswordActivity activity;

    public ForgetPasswordClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Started from the password activity itself, so no new-task flag is needed.
        activity.startActivity(new Intent(activity, HykbContactActivity.class));
    }
}
