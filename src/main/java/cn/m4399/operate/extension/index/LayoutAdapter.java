package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

class LayoutAdapter {
    /**
     * Sizes a dialog's content to the screen: the whole screen when fullScreen; else, in
     * landscape, three fifths of the width at full height and, in portrait, the full width at
     * three quarters of the height.
     */
    static void adapt(Activity activity, View content, boolean fullScreen) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // A square screen counts as portrait.
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // Integer pixels, truncated: 1920x1080 landscape gives 1152x1080, and 1080x1920 portrait
        // gives 1080x1440.
        params.width = fullScreen || !landscape ? metrics.widthPixels : metrics.widthPixels * 3 / 5;
        params.height = fullScreen || landscape ? metrics.heightPixels : metrics.heightPixels * 3 / 4;
        content.setLayoutParams(params);
    }
}
