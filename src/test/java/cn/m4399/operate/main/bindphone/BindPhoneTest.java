/*
 * Tests BindPhoneHelper. bindPhone shows a loading dialog while asking the backend for the bind
 * page, then either opens an OperateActivity holding BindPhoneFragment or answers the game
 * listener at once. queryBindState answers with a status code and the server's message. The
 * listener records each answer as "code message". Setup initialises the SDK in landscape and signs
 * in u1. Teardown empties the user and clears the backend's users and preset answers.
 */
package cn.m4399.operate.main.bindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.WebView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.component.OperateActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.OperateBackend;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    private final OperateBackend backend = OperateBackend.install();
    private final List<String> answers = new ArrayList<>();
    /**
     * Stores answers as strings, e.g. "2 bound", so a whole sequence can be compared in one
     * assertion.
     */
    private final OpeResultListener game = (code, message) -> answers.add(code + " " + message);
    private Activity activity;

    @Before
    public void signIn() throws Exception {
        StandInServer.get().requests.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(activity, new OperateConfig("game-key", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        UserInfo user = new UserInfo();
        user.parse(backend.addUser("u1"));
        OperateCore.get().setUser(user);
    }

    @After
    public void signOut() {
        OperateCore.get().setUser(new UserInfo());
        backend.users.clear();
        backend.answers.clear();
    }

    private static String text(String name) {
        return ResourceHelper.getString(ResourceHelper.stringId(name));
    }

    /** bindPhone with the loading dialog shown while asking; the bind page's screen once it opened, or null. */
    private ActivityController<OperateActivity> bindPhone() throws Exception {
        // The loading dialog must already be showing when bindPhone returns. Its closing marks the
        // end of the ask, after which any started intent is the bind screen.
        BindPhoneHelper.bindPhone(activity, game);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Await.until(() -> !loading.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null means no screen opened: the phone was already bound or the ask failed.
        return started == null ? null : Robolectric.buildActivity(OperateActivity.class, started).setup();
    }

    private static BindPhoneFragment page(ActivityController<OperateActivity> screen) {
        // The bind fragment is the first fragment in the screen's fragment manager.
        return (BindPhoneFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    private static WebView webView(ActivityController<OperateActivity> screen) {
        // Idling lets the fragment create its view before the WebView is looked up.
        ShadowLooper.idleMainLooper();
        return screen.get().findViewById(ResourceHelper.viewId("m4399_native_webview"));
    }

    @Test
    public void thePageBindsAndTheGameGetsTheBoundResult() throws Exception {
        ActivityController<OperateActivity> screen = bindPhone();
        assertEquals("https://m.sdk-api.example/bind-phone.html?type=SAFE_BIND_PHONE&uid=u1",
                shadowOf(webView(screen)).getLastLoadedUrl());
        // The bind screen asks for portrait. A rotation while it is open must not produce an
        // answer.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        assertEquals(Arrays.asList(), answers);

        // The fragment itself is registered as the page's "bindPhoneCallback" interface. onResult
        // is called from another thread, as the page would call it, and idling runs the finish it
        // posts.
        BindPhoneFragment page = (BindPhoneFragment) shadowOf(webView(screen)).getJavascriptInterface("bindPhoneCallback");
        Thread pageThread = new Thread(() -> page.onResult(2, "bound"));
        pageThread.start();
        pageThread.join();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        // The answer reaches the game only after the screen is destroyed, and the requested
        // orientation is then landscape, as configured in setup.
        assertEquals(Arrays.asList("2 bound"), answers);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
    }

    @Test
    public void closingWithoutBindingCancelsAndOtherStatusesPassOn() throws Exception {
        ActivityController<OperateActivity> screen = bindPhone();
        // Leaving by back without a result answers code 1 with the cancel text. A result from the
        // page, here 5, is passed on unchanged.
        screen.get().onBackPressed();
        screen.destroy();
        screen = bindPhone();
        page(screen).onResult(5, "page error");
        ShadowLooper.idleMainLooper();
        screen.destroy();
        assertEquals(Arrays.asList("1 " + text("m4399_ope_bind_phone_cancel_bind"), "5 page error"), answers);
    }

    @Test
    public void aBoundPhoneOrAFailedAskAnswersAtOnce() throws Exception {
        // phone_bound 1 answers code 2 at once with no screen. A server code 500 answers code 3
        // with the network error text, not the server's "busy".
        backend.users.get("u1").put("phone_bound", 1);
        assertNull(bindPhone());
        backend.answers.put("oauth-geturl.html", "{\"code\":500,\"message\":\"busy\"}");
        assertNull(bindPhone());
        Activity gone = Robolectric.buildActivity(Activity.class).setup().get();
        gone.finish();
        // A finished activity gets no answer and sends no ask, which the two answers and two
        // recorded requests confirm.
        BindPhoneHelper.bindPhone(gone, game);
        assertEquals(Arrays.asList("2 " + text("m4399_ope_bind_phone_has_bound"),
                "3 " + text("m4399_network_error_normal")), answers);
        assertEquals(2, StandInServer.get().requestsTo("oauth-geturl.html").size());
    }

    @Test
    public void queryBindStateAnswersWithTheServersMessage() throws Exception {
        // Each call waits for its answer, so the list stays in call order. Unbound gives 0, bound
        // gives 2, a stale state gives 6, and a server 500 gives 3 with the server's message.
        BindPhoneHelper.queryBindState(game);
        Await.until(() -> answers.size() == 1);
        backend.users.get("u1").put("phone_bound", 1);
        BindPhoneHelper.queryBindState(game);
        Await.until(() -> answers.size() == 2);
        OperateCore.get().user().state = "stale";
        BindPhoneHelper.queryBindState(game);
        Await.until(() -> answers.size() == 3);
        backend.answers.put("oauth-userInfoCheck.html", "{\"code\":500,\"message\":\"busy\"}");
        BindPhoneHelper.queryBindState(game);
        Await.until(() -> answers.size() == 4);
        assertEquals(Arrays.asList("0 ok", "2 ok", "6 login expired", "3 busy"), answers);
    }
}
