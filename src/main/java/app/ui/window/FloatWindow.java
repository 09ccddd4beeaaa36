/*
 * Wraps one view as an application window over a given activity: setContentView inflates it, the
 * setters edit it, show adds it and dismiss removes it. showing mirrors whether the view is
 * attached, so show and dismiss may be called repeatedly. Timers go to the shared main handler
 * with this window as token, so a dismiss or a new show cancels its pending auto-close without
 * touching other windows' tasks.
 */
package app.ui.window;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ThreadUtil;

/**
 * A small window over the activity (banner, badge, tip), added to the activity's WindowManager.
 * With a duration it closes by itself that many milliseconds after show().
 */
public class FloatWindow {
    /**
     * Main-thread handler shared by every window; tasks are told apart by their token.
     */
    public static final Handler handler = ThreadUtil.MAIN_HANDLER;

    public final Activity context;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public View contentView;
    public int duration;
    public boolean showing;
    public OnCancelListener dismissListener;

    public FloatWindow(Activity activity) {
        this.context = activity;
        this.windowManager = activity.getWindowManager();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        // TYPE_APPLICATION ties the window to the activity, so no overlay permission is needed.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Keys and the keyboard stay with the activity, and touches outside the window pass
        // through to it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    public void setContentView(int layoutId) {
        // The throwaway parent lets the root's layout attributes be read while the view stays
        // unattached for addView.
        contentView = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    public void setGravity(int gravity) {
        layoutParams.gravity = gravity;
    }

    /**
     * Needs setContentView first; the id must name a TextView in that layout.
     */
    public void setText(int viewId, CharSequence text) {
        ((TextView) contentView.findViewById(viewId)).setText(text);
    }

    public void setOnClick(int viewId, final OnViewClick click) {
        contentView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click.onViewClick(FloatWindow.this, v);
            }
        });
    }

    /**
     * Posts with this window as token, so handler.removeCallbacksAndMessages(window) cancels it.
     */
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postAtTime(task, this, SystemClock.uptimeMillis() + delayMillis);
    }

    public void update() {
        if (showing) {
            // While hidden, changes to layoutParams are only kept and take effect at the next
            // show.
            windowManager.updateViewLayout(contentView, layoutParams);
        }
    }

    /**
     * Adds the window, or keeps it when already shown; either way the duration starts again.
     */
    public void show() {
        if (!showing) {
            windowManager.addView(contentView, layoutParams);
            showing = true;
        }
        if (duration > 0) {
            // Restarts the countdown: with duration 3000, show at 0 and again at 2000 closes the
            // window at 5000.
            handler.removeCallbacksAndMessages(this);
            postDelayed(new TimeoutRunnable(this, dismissListener), duration);
        }
    }

    /**
     * Safe from any thread: off the main thread the window is closed there.
     */
    public void dismiss() {
        if (!ThreadUtil.isMainThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }
        // Cancels the pending auto-close first, so a dismiss made before it fires never reaches
        // the dismiss listener.
        handler.removeCallbacksAndMessages(this);
        if (showing) {
            windowManager.removeViewImmediate(contentView);
            showing = false;
        }
    }
}
