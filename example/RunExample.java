import android.app.Fragment;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import standin.FcmBackend;
import standin.OperateBackend;

/**
 * Runs the example game under Robolectric against the stand-in server (mvn -Pexample test).
 * -Dgame.id (default 1001) and -Dgame.orientation (default 1) are handed to the game; the
 * stand-in knows the game id with -Dgame.status (1: login path, 2: teen mode; default 1).
 * Prints the game's callbacks and each SDK screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        String gameId = System.getProperty("game.id", "1001");
        // The backends are installed and the game registered before the activity is built, because
        // onCreate already starts the SDK against them.
        FcmBackend.install();
        OperateBackend.install();
        FcmBackend.Game game = new FcmBackend.Game();
        game.status = Integer.getInteger("game.status", 1);
        FcmBackend.games.put(gameId, game);

        Intent intent = new Intent().putExtra("gameId", gameId)
                .putExtra("orientation", Integer.getInteger("game.orientation", 1));
        // Polls for 3 seconds, every 20 ms, idling the main looper so posted tasks and fragment
        // transactions run between checks.
        ExampleGame activity = Robolectric.buildActivity(ExampleGame.class, intent).setup().get();
        Set<String> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                // The seen set prints each screen once, keyed by simple class name, even if it
                // opens again.
                if (seen.add(fragment.getClass().getSimpleName())) {
                    System.out.println("screen: " + fragment.getClass().getSimpleName());
                }
            }
            // peekNextStartedActivity does not consume the intent, so the same one comes back
            // every round; the component key in seen stops reprints.
            Intent started = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
            if (started != null && seen.add(String.valueOf(started.getComponent()))) {
                System.out.println("screen: " + started.getComponent().getShortClassName());
            }
        }
    }
}
