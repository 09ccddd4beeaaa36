package app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    /**
     * This handler is bound to the main looper, so a posted task runs on the UI thread whichever
     * thread posts it.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once on the main thread, or posts it there from any other thread.
     */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            // On the main thread the task runs synchronously and finishes before this method
            // returns.
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }
}
