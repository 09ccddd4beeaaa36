/*
 * Puts an activity's or a dialog's window into full screen through one shared helper, which hides
 * the status and navigation bars.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the SDK's windows full screen over a full-screen game.
 */
public class WindowHelper {
    public static void applyFullScreen(Activity activity) {
        apply(activity.getWindow());
    }

    public static void applyWindowFlags(Dialog dialog) {
        apply(dialog.getWindow());
    }

    /**
     * A null window is skipped, and sticky immersive mode lets a swipe show the bars briefly
     * before they hide again.
     */
    private static void apply(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
