/*
 * Checks what the SDK's init does once the policy dialog is confirmed, using SdkRun's registered
 * game, server routes and result list. The cases are a maintenance notice rendered as rich text
 * with colors and a link, a saved login that is dropped or kept depending on its age and a paid
 * flag, and init error codes passed on to the game. Each test waits for the dialog it expects
 * before it asserts.
 */
package app.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import com.m3839.union.fcm.internal.PolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import app.config.SdkConfig;
import app.net.http.HttpUtils;
import app.text.html.BetterLinkMovementMethod;
import app.zenvario.TipDialog;
import sdk.login.ui.LoginWebDialogFragment;
import sdk.ui.maintenance.MaintenanceDialogFragment;
import testsupport.Await;
import testsupport.SdkRun;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkRun {

    /** Starts the SDK for an adult game and taps "去认证", which starts the init. */
    void initFromPolicy(String gameId) throws Exception {
        start(gameId);
        // Init starts only from this button, so each test first waits for the policy dialog to
        // appear.
        Await.until(() -> shown(PolicyDialog.class) != null);
        shown(PolicyDialog.class).confirmButton.performClick();
    }

    int color(Spanned text, String part) {
        // The part must occur in the text, or the span lookup finds nothing and the indexing
        // throws. If several color spans cover the part, the last one returned decides.
        int at = text.toString().indexOf(part);
        ForegroundColorSpan[] spans = text.getSpans(at, at + part.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void maintenanceShowsRichTextAndItsButtonExits() throws Exception {
        // Each span uses a different color syntax, and the asserted colors show how each maps.
        // #ff0000 becomes opaque 0xffff0000, and rgb(0, 128, 0) becomes 0xff008000. An integer
        // alpha of 128 gives 0x80, and the fraction 0.5 of 255 also lands on 0x80.
        register("1001", 1).maintenanceContent = "<span style=\"color:#ff0000\">停服维护</span>，"
                + "<span style=\"color:rgb(0, 128, 0)\">预计</span><span style=\"color:rgba(0,0,255,128)\">两小时</span>，"
                + "<span style=\"color:rgba(255,0,0,0.5)\">详见</span><a href=\"https://www.gamebox.example/notice\">公告</a>";
        initFromPolicy("1001");
        Await.until(() -> shown(MaintenanceDialogFragment.class) != null);

        MaintenanceDialogFragment dialog = shown(MaintenanceDialogFragment.class);
        Spanned text = (Spanned) dialog.contentView.getText();
        assertEquals("停服维护，预计两小时，详见公告", text.toString());
        assertEquals(0xffff0000, color(text, "停服维护"));
        assertEquals(0xff008000, color(text, "预计"));
        assertEquals(0x800000ff, color(text, "两小时"));
        assertEquals(0x80ff0000, color(text, "详见"));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://www.gamebox.example/notice", links[0].getURL());

        BetterLinkMovementMethod links2 = (BetterLinkMovementMethod) dialog.contentView.getMovementMethod();
        // A string that is not a URL starts nothing, while the link's URL starts an activity that
        // views it.
        links2.listener.onUrlClick(dialog.contentView, "not a url");
        assertNull(shadowOf(game).getNextStartedActivity());
        links2.listener.onUrlClick(dialog.contentView, links[0].getURL());
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(links[0].getURL(), browser.getDataString());

        // The negative button reports exit as 2005 and kills the process.
        dialog.negativeButton.performClick();
        assertTrue(results.contains("2005 Exit Game"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void savedLoginOutsideValidityIsClearedUnlessPaid() throws Exception {
        // Validity 0 with a login saved a minute ago puts the saved state outside its validity.
        // Init therefore clears it and shows the login page.
        register("1001", 1).validity = 0;
        HttpUtils.saveState(game, "u1|1|token-u1");
        HttpUtils.saveTimestamp(game, System.currentTimeMillis() / 1000 - 60);
        user("u1");
        initFromPolicy("1001");
        Await.until(() -> shown(LoginWebDialogFragment.class) != null);
        assertEquals("", HttpUtils.getSavedState(game));
        assertEquals("Example Game", SdkSession.SingletonHolder.INSTANCE.config.gameName);

        releaseSdk();
        // Same saved login, still too old, but with the paid flag set it is kept and logs in with
        // 100.
        HttpUtils.saveState(game, "u1|1|token-u1");
        game.getSharedPreferences(HttpUtils.getPrefsName(), 0).edit().putBoolean("from_paid", true).commit();
        initFromPolicy("1001");
        Await.until(() -> results.contains("100 Login Success"));
    }

    @Test
    public void initErrorsReachTheGameWithTheCloseTip() throws Exception {
        // Even with a close text set, error 1005 shows the network error message in the tip, and
        // the code and message reach the game.
        register("1001", 1).closeContent = "服务器维护中";
        server.route("/game/init", request -> "{\"code\":1005,\"msg\":\"参数错误\"}");
        initFromPolicy("1001");
        Await.until(() -> results.contains("1005 参数错误"));
        TipDialog tip = shown(TipDialog.class);
        assertNotNull(tip);
        assertEquals(SdkConfig.networkErrorMessage, tip.publicPolicyText.getText().toString());
        tip.dismiss();

        HttpUtils.lastClickTime = 0;
        server.route("/game/init", request -> "{\"code\":1007,\"msg\":\"游戏已下架\"}");
        // 1007 reaches the game without a tip dialog.
        shown(PolicyDialog.class).confirmButton.performClick();
        Await.until(() -> results.contains("1007 游戏已下架"));
        assertNull(shown(TipDialog.class));

        // An empty body yields the third result with code -1.
        server.route("/game/init", request -> "");
        shown(PolicyDialog.class).confirmButton.performClick();
        Await.until(() -> results.size() == 3);
        assertTrue(results.get(2).startsWith("-1 "));
    }
}
