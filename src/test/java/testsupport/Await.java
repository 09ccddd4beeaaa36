package testsupport;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds: the SDK answers on the main thread after its
 * requests to the stand-in server return on pool threads.
 */
public final class Await {
    public static void until(Callable<Boolean> condition) throws Exception {
        // Ten seconds from now; past that the wait fails instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more pass runs main-thread tasks posted since the last check.
        ShadowLooper.idleMainLooper();
    }
}
