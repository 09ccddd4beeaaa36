package app.listener;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

import app.net.http.HttpUtils;

/**
 * The password page's confirm button; a fast second tap is ignored.
 */
public class ConfirmClickListener implements View.OnClickListener {
    public final HykbPasswordActivity activity;

    public ConfirmClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    /**
     * The fast-click window is shared by all SDK buttons, so a tap elsewhere just before also
     * blocks this one.
     */
    @Override
    public void onClick(View v) {
        if (!HttpUtils.isFastClick()) {
            activity.handleConfirm();
        }
    }
}
