/*
 * Closes the password page when its close control is tapped; nothing is reported to the game and
 * no other state changes.
 */
package app.listener;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

public class CloseClickListener implements View.OnClickListener {
    public final HykbPasswordActivity activity;

    public CloseClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
