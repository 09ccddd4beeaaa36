package app.listener;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

import app.fcm2.FcmManager;
import app.net.http.HttpUtils;

/**
 * "退出游戏" on the end page: reports the exit (1000) and closes the app.
 */
public class ExitClickListener implements View.OnClickListener {
    public final HykbPasswordActivity activity;

    public ExitClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Sent first: exitApp ends the process, so nothing after it would run.
        FcmManager.InstanceHolder.instance.notifyEvent(1000, "exit game");
        HttpUtils.exitApp(activity);
    }
}
