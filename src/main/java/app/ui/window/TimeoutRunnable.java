package app.ui.window;

import java.lang.ref.WeakReference;

/**
 * Closes a float window when its duration is up, then tells the listener.
 */
public class TimeoutRunnable implements Runnable {
    /**
     * The weak reference keeps the queued task from holding the window and its activity. The
     * listener is still told when the window is gone.
     */
    public final WeakReference<FloatWindow> windowRef;
    public final OnCancelListener listener;

    public TimeoutRunnable(FloatWindow window, OnCancelListener listener) {
        this.windowRef = new WeakReference<>(window);
        this.listener = listener;
    }

    @Override
    public void run() {
        FloatWindow window = windowRef.get();
        if (window != null) {
            window.dismiss();
        }
        if (listener != null) {
            listener.onCancel();
        }
    }
}
