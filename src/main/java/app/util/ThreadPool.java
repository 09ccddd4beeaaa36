package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's network requests off the calling thread.
 */
public class ThreadPool {
    /**
     * A cached pool makes threads as needed, so one request never waits for another to finish.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
