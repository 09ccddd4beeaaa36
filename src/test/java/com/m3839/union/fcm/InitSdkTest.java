/*
 * Exercises UnionFcmSDK.initSDK through SdkRun's helpers, which register a game with a status,
 * start it and find the dialog that is shown, with results collecting "code message" strings. The
 * cases are argument checks, the policy dialog for status 1, the validity window of a saved login,
 * failed login-switch answers, teen mode for status 2 and a missing activity.
 */
package com.m3839.union.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;
import com.m3839.union.fcm.internal.ConfigErrorDialog;
import com.m3839.union.fcm.internal.PolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import app.net.http.HttpUtils;
import standin.FcmBackend;
import testsupport.Await;
import testsupport.SdkRun;

@RunWith(RobolectricTestRunner.class)
public class InitSdkTest extends SdkRun {

    @Test
    public void emptyGameIdIsReportedWithoutRequest() {
        // An empty game id and a null param each fail with 10001, and no request reaches the
        // server.
        UnionFcmSDK.initSDK(game, new UnionFcmParam.Builder().setGameId("").build(), listener);
        UnionFcmSDK.initSDK(game, null, listener);

        assertEquals(List.of("10001 Game ID must be not empty", "10001 Game ID must be not empty"), results);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void adultGameShowsThePolicyAndItsButtonStartsTheLogin() throws Exception {
        // The content set on the registered game becomes the policy dialog's text.
        register("1001", 1).content = "请先完成实名认证";
        start("1001");
        Await.until(() -> shown(PolicyDialog.class) != null);

        PolicyDialog policy = shown(PolicyDialog.class);
        assertEquals("请先完成实名认证", policy.contentView.getText().toString());
        assertEquals("去认证", policy.confirmButton.getText().toString());
        assertFalse(UnionFcmSDK.isTeenMode());
        assertNull(UnionFcmSDK.getUser());

        // The confirm button is what leads to the /game/init request.
        policy.confirmButton.performClick();
        Await.until(() -> !server.requestsTo("/game/init").isEmpty());
    }

    @Test
    public void savedLoginSkipsThePolicyOnlyInsideItsValidity() throws Exception {
        // With a validity of 7 days, a saved timestamp 6 × 86400 seconds old is still accepted and
        // login succeeds without the policy, while one 8 × 86400 seconds old is rejected.
        register("1001", 1).validity = 7;
        long now = System.currentTimeMillis() / 1000;
        HttpUtils.saveState(game, "u1|1|token-u1");

        user("u1");

        HttpUtils.saveTimestamp(game, now - 6 * 86400);
        start("1001");
        Await.until(() -> results.contains("100 Login Success"));
        assertNull(shown(PolicyDialog.class));
        assertEquals("u1", UnionFcmSDK.getUser().userId);

        // The SDK is released between starts so that each start runs init again.
        UnionFcmSDK.releaseSDK();
        HttpUtils.saveTimestamp(game, now - 8 * 86400);
        start("1001");
        Await.until(() -> shown(PolicyDialog.class) != null);
        // The expired login also clears the saved state.
        assertEquals("", HttpUtils.getSavedState(game));

        UnionFcmSDK.releaseSDK();
        start("1001");
        Await.until(() -> shown(PolicyDialog.class) != null);
        // Only one /game/init request is made across the three starts; the two starts that show
        // the policy send none, because its button is never pressed.
        assertEquals(1, server.requestsTo("/game/init").size());
    }

    @Test
    public void failedLoginSwitchReachesTheGame() throws Exception {
        // An unregistered game id reaches the game with code 1001 and the server's message.
        start("unknown");
        Await.until(() -> results.size() == 1);
        assertEquals("1001 游戏不存在或签名错误", results.get(0));

        // An empty body and a non-JSON body from loginSwitch both reach the game with code -1;
        // FcmBackend.install() at the end installs the backend again.
        server.route("/game/init/loginSwitch", request -> "");
        start("1001");
        Await.until(() -> results.size() == 2);
        server.route("/game/init/loginSwitch", request -> "not json");
        start("1001");
        Await.until(() -> results.size() == 3);
        assertTrue(results.get(1).startsWith("-1 ") && results.get(2).startsWith("-1 "));
        FcmBackend.install();
    }

    @Test
    public void teenStatusStartsTeenMode() throws Exception {
        register("1002", 2);
        start("1002");
        // Status 2 starts an activity instead of showing the policy, and turns teen mode on.
        Await.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertTrue(UnionFcmSDK.isTeenMode());
        assertNull(shown(PolicyDialog.class));
    }

    @Test
    public void brokenSetupShowsTheConfigErrorAndExits() {
        // With the password activity removed from the package manager, init shows the config-error
        // dialog and sends no request; the dialog's exit button kills the process.
        shadowOf(game.getPackageManager()).removeActivity(new ComponentName(game, HykbPasswordActivity.class));
        start("1001");

        ConfigErrorDialog dialog = shown(ConfigErrorDialog.class);
        assertNotNull(dialog);
        assertEquals("退出游戏", dialog.negativeButton.getText().toString());
        dialog.negativeButton.performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(server.requests.isEmpty());
    }
}
