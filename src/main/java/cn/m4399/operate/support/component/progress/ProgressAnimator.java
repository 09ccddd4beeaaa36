/*
 * Starts an endless spin on an image view, and first gives it a spinner drawable when it has none.
 */
package cn.m4399.operate.support.component.progress;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.ResourceHelper;

/**
 * Spins an image: its own, or a spinner when it shows none.
 */
public class ProgressAnimator {
    public static void start(ImageView view) {
        if (view.getDrawable() == null) {
            view.setImageResource(ResourceHelper.drawableId("m4399_ope_progress_spinner"));
        }
        // The pivot is the view's centre, half its own width and height; it turns 360 degrees
        // every 800 ms at constant speed and repeats without end.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(800);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotation);
    }
}
