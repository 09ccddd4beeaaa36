/*
 * Runs the heartbeat loop that the manager starts at login against a backend whose answers each
 * test queues. It checks how answer codes steer the loop: 201 with a tip opens the dialog, 203
 * counts down without beating and beats again at zero, 202 shows a banner float, and 100 ends the
 * schedule. In display mode 1, failed answers are resent before a tip dialog takes over. Every
 * beat's request is kept so its parameters, above all the reported duration, can be compared. The
 * main looper is idled in whole seconds to move the loop on, and Await waits for answers that
 * arrive after their delay.
 */
package app.zenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.m3839.union.fcm.UnionFcmSDK;
import com.m3839.union.fcm.internal.AuthCallback;
import com.m3839.union.fcm.internal.FcmController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.config.SdkConfig;
import app.sdk.init.SdkSession;
import login.model.UserInfo;
import standin.FcmBackend;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    final List<String> results = new ArrayList<>();
    /**
     * Answers are handed out in order. Both collections are read by the test while the heartbeat
     * handler fills them.
     */
    final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();
    final List<StandInServer.Request> beats = new CopyOnWriteArrayList<>();
    final ZenvaRioManager manager = ZenvaRioManager.getInstance();
    Activity game;

    @Before
    public void setUp() {
        FcmBackend.install();
        FcmBackend.heartbeat = r -> {
            beats.add(r);
            // answers come after a network-like delay (on a device the tick that sent a beat ends
            // first); failures come at once, as without a network
            String answer = answers.poll();
            Thread.sleep(answer == null ? 0 : 200);
            return answer;
        };
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game id set here is the gid every beat sends.
        SdkConfig.init(game, "1001", 1);
        FcmController.Holder.INSTANCE.listener = (code, message) -> results.add(code + " " + message);
        SdkSession.SingletonHolder.INSTANCE.uiCallback = new AuthCallback(FcmController.Holder.INSTANCE);
    }

    @After
    public void tearDown() {
        UnionFcmSDK.releaseSDK();
        // The manager and SdkManager are singletons, so their state, float window, elapsed seconds
        // and pending configs, plus the display mode, would otherwise carry into the next test.
        manager.clearState();
        manager.floatWindow = null;
        SdkManager.getInstance().elapsedSeconds = 0;
        SdkManager.getInstance().pendingConfigs.clear();
        SdkConfig.displayMode = 0;
    }

    /** Queues the heartbeat answers ("" is an empty answer, none left a failure) and logs in. */
    void login(String... queued) {
        answers.addAll(Arrays.asList(queued));
        manager.start(game, new UserInfo("u1", "Nick", "1", "t1"));
    }

    static String answer(int code, int interval, JSONObject activeTip) throws Exception {
        // The result carries token s1, which later beats send back, the interval in seconds, and
        // the tip, if any, in activeTips.
        JSONObject result = new JSONObject().put("token", "s1").put("level", 1).put("interval", interval)
                .put("remaining", 300).put("activeTips", new JSONArray(activeTip == null ? List.of() : List.of(activeTip)));
        return new JSONObject().put("code", code).put("message", "ok").put("result", result).toString();
    }

    static JSONObject tip(int type, int beforeStart, String... actions) throws Exception {
        JSONArray buttons = new JSONArray();
        for (String action : actions) {
            buttons.put(new JSONObject().put("text", action).put("action", action));
        }
        // The content is HTML. %before_start% is filled in through the countdownTip pattern
        // %min%:%sec%, so beforeStart 125 reads 2:5, with the seconds unpadded.
        return new JSONObject().put("type", type).put("content", "<b>Time is up</b>").put("beforeStart", beforeStart)
                .put("countdownTip", "%min%:%sec%").put("tipText", "Play opens in %before_start%")
                .put("warmTips", new JSONArray().put("Rest your eyes"))
                .put("detail", new JSONObject().put("title", "Details").put("url", "https://gamebox.example/d"))
                .put("buttons", buttons);
    }

    boolean dialogShown() {
        return manager.mainDialog != null && manager.mainDialog.isVisible();
    }

    TextView view(String id) {
        // The id is looked up by name, and the main dialog must be showing.
        return (TextView) manager.mainDialog.getView().findViewById(game.getResources().getIdentifier(id, "id", game.getPackageName()));
    }

    String texts(String... ids) {
        StringBuilder all = new StringBuilder();
        for (String id : ids) {
            all.append(view(id).getText()).append('|');
        }
        return all.toString();
    }

    List<String> durations() {
        List<String> all = new ArrayList<>();
        for (StandInServer.Request beat : beats) {
            all.add(beat.param("duration"));
        }
        return all;
    }

    static void seconds(int n) {
        ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS);
    }

    @Test
    public void tipAfterLoginOpensDialogAndExitGameReports2005() throws Exception {
        // The login beat reports duration 0, and its 201 answer carries a tip with two buttons.
        login(answer(201, 60, tip(1, 125, "exit_game", "wssfxx")));
        Await.until(this::dialogShown);
        StandInServer.Request first = beats.get(0);
        assertEquals("1001 u1 0", first.param("gid") + " " + first.param("uid") + " " + first.param("duration"));
        assertEquals("Time is up|Play opens in 2:5|Rest your eyes|Details|exit_game|wssfxx|",
                texts("tv_public_policy", "tv_public_policy_tip", "tv_warm_tip", "tv_detail", "dlg_btn_negative", "dlg_btn_positive"));
        // The negative button takes the first action, exit_game, which reports 2005.
        view("dlg_btn_negative").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("2005 Exit Game"), results);
    }

    @Test
    public void code203CountsDownWithoutBeatsThenBeatsAgainAtZero() throws Exception {
        JSONObject wait = tip(1, 3, "exit_game");
        // 200 schedules beats every 2 s. Each 203 shows a 3 s wait that the dialog counts down
        // once a second with no beat sent, and at zero a beat goes out for the next answer.
        login(answer(200, 2, null), answer(203, 2, wait), answer(203, 2, wait), answer(100, 2, null));
        Await.until(() -> SdkManager.getInstance().scheduled);
        seconds(1);
        Await.until(this::dialogShown);
        assertEquals("Play opens in 0:3", view("tv_public_policy_tip").getText().toString());
        seconds(1);
        assertEquals("Play opens in 0:2", view("tv_public_policy_tip").getText().toString());
        seconds(2);
        Await.until(() -> beats.size() >= 3);
        // the second 203 starts the countdown again
        Await.until(() -> "Play opens in 0:3".equals(view("tv_public_policy_tip").getText().toString()));
        seconds(3);
        Await.until(() -> beats.size() >= 4);
        // The beats sent at the two countdown ends report duration 0, unlike the 2 of the
        // scheduled beat.
        assertEquals(List.of("0", "2", "0", "0"), durations());
    }

    @Test
    public void answerCodesDriveTheLoopBannerAndTeardown() throws Exception {
        // 200, an empty answer, 202 with a banner tip, 100: the loop beats every 2 s until 100
        login(answer(200, 2, null), "", answer(202, 2, tip(2, 0)), answer(100, 2, null));
        Await.until(() -> SdkManager.getInstance().scheduled);
        seconds(1);
        Await.until(() -> beats.size() == 2);
        // The second beat returns the token from the first answer.
        assertEquals("s1", beats.get(1).param("token"));
        seconds(2);
        Await.until(() -> manager.floatWindow != null && manager.floatWindow.showing);
        seconds(2);
        Await.until(() -> !manager.floatWindow.showing);
        seconds(4);
        // Durations add up 2 s per beat, including the beat that got the empty answer. After 100
        // no further beat is sent, however long the looper runs.
        assertEquals(List.of("0", "2", "4", "6"), durations());
        assertFalse(SdkManager.getInstance().scheduled);
    }

    @Test
    public void failedAnswerInDisplayMode1BlocksWithTipAndResendsTwice() throws Exception {
        // Only one answer is queued, so every later beat fails at once.
        SdkConfig.displayMode = 1;
        login(answer(200, 1, null));
        // Four beats: the login beat, the scheduled one 1 s later, then two more with duration 0,
        // after which the tip dialog is shown.
        Await.until(() -> beats.size() == 4 && manager.tipDialog != null && manager.tipDialog.isVisible());
        // Five more seconds add no beat and no report while the tip is up. Only its exit button
        // reports 2005.
        seconds(5);
        assertEquals(List.of("0", "1", "0", "0"), durations());
        assertTrue(results.isEmpty());
        manager.tipDialog.exitButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("2005 Exit Game"), results);
    }
}
