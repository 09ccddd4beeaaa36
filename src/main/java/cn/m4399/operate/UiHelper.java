package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UiHelper {
    public static void toast(int textRes) {
        // The text is resolved on the caller's thread.
        toast(ResourceHelper.getString(textRes));
    }

    /**
     * Shows a short toast on the main thread, from any thread.
     */
    public static void toast(final CharSequence text) {
        // Posted even when called on the main thread, so the toast shows only after the caller
        // returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ContextHolder.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts an activity with the configured opening animations; a missing target is logged.
     */
    public static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            // Reached only when startActivity didn't throw, so a missing activity gets no
            // animations.
            AppConfig.TransitionConfig transition = AppConfig.getTransition();
            activity.overridePendingTransition(transition.enterAnim, transition.exitAnim);
        } catch (ActivityNotFoundException e) {
            Logger.error("No activity for %s", intent);
        }
    }
}
