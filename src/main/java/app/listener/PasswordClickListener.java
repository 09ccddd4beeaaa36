/*
 * Shows the password page's on-screen keyboard again when the password field is tapped, choosing
 * the keyboard that matches the page's orientation.
 */
package app.listener;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

/**
 * A tap on the password field brings the keyboard back.
 */
public class PasswordClickListener implements View.OnClickListener {
    public final HykbPasswordActivity activity;

    public PasswordClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only the exact SCREEN_ORIENTATION_LANDSCAPE value gets the full keyboard layout;
        // portrait and every other value, sensor landscape included, get the digit keyboard.
        if (activity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.keyboardLayout.setVisibility(View.VISIBLE);
        } else {
            activity.digitKeyboard.setVisibility(View.VISIBLE);
        }
    }
}
