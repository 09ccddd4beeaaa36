/*
 * Tests signing in through AccountSwitcher's confirm dialog, with Robolectric running the activity
 * and dialogs. Before each test the backend holds users u1 and u2, the SDK is set up for a
 * landscape activity, and an observer records every user the core publishes. The backend's
 * phoneUser picks which account the confirm button signs in as. Switch-callback results collect in
 * answers and observer pushes collect in seen, both in arrival order. Teardown detaches the
 * observer, empties the current user and clears the backend, so the next test starts signed out.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.OperateBackend;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final OperateBackend backend = OperateBackend.install();
    private final List<Result<UserInfo>> answers = new ArrayList<>();
    private final List<Object> seen = new ArrayList<>();
    /**
     * Each callback result is appended, so index 0 is the first answer of a sign-in. Callers clear
     * the list between sign-ins so that waiting for a non-empty list means something again.
     */
    private final Callback<UserInfo> callback = answers::add;
    /**
     * Records every published user, including the empty user relogin publishes, so a test can
     * count user changes and know when a relogin has finished.
     */
    private final Observer observer = (o, user) -> seen.add(user);
    private Activity game;

    @Before
    public void start() {
        // Clearing the recorded requests means requestsTo(...) only sees requests made by the
        // current test.
        StandInServer.get().requests.clear();
        backend.addUser("u1");
        backend.addUser("u2");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(game, new OperateConfig("game-key", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        OperateCore.get().addUserObserver(observer);
    }

    @After
    public void signOut() {
        // Removing the observer first keeps the singleton core from holding observers of finished
        // tests, and keeps the reset below out of this test's seen list.
        OperateCore.get().removeUserObserver(observer);
        OperateCore.get().setUser(new UserInfo());
        backend.phoneUser = null;
        backend.users.clear();
    }

    /**
     * Idles the main looper so posted show and dismiss work runs first. Returns null both when no
     * dialog exists and when the latest one is dismissed, which is how tests assert that a dialog
     * closed.
     */
    private Dialog shownDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void click(String viewName) {
        // Throws NullPointerException if no dialog is showing, which fails the test at the click.
        shownDialog().findViewById(ResourceHelper.viewId(viewName)).performClick();
    }

    /**
     * phoneUser must be set before the confirm click, so that the quick login it triggers returns
     * this uid. 22 is passed as the source.
     */
    private void signInAs(String uid) throws Exception {
        backend.phoneUser = uid;
        AccountSwitcher.switchAccount(game, 22, callback);
        click("ct_account_dialog_confirm");
        // Returns as soon as any answer exists, so a second call only waits if answers was cleared
        // first.
        Await.until(() -> !answers.isEmpty());
    }

    @Test
    public void switchAccountSignsInThroughTheDialog() throws Exception {
        signInAs("u1");
        UserInfo user = answers.get(0).data();
        assertTrue(answers.get(0).isSuccess());
        // The backend derives each field from the uid, e.g. u1 gives state-u1, token-u1 and
        // nick-u1.
        assertEquals("u1 state-u1 token-u1 nick-u1 name-u1 https://avatar.example/u1.png",
                user.uid + " " + user.state + " " + user.token + " " + user.nick + " " + user.name + " " + user.avatar);
        assertEquals(user, OperateCore.get().user());
        assertEquals(user, seen.get(0));
        // The source argument 22 given to switchAccount reaches the quick-login request as its
        // "source" parameter.
        assertEquals("22", StandInServer.get().requestsTo("oauth-quickLogin.html").get(0).param("source"));
        assertEquals(null, shownDialog());
    }

    @Test
    public void aLaterSwitchAndARelogin() throws Exception {
        signInAs("u1");
        answers.clear();
        signInAs("u2");
        // seen[0] is u1 from the first sign-in and seen[1] is u2 from the second.
        assertEquals("u2", ((UserInfo) seen.get(1)).uid);

        backend.phoneUser = "u1";
        // relogin first publishes an empty user (seen[2], invalid) and shows the confirm dialog
        // again. Confirming signs in phoneUser u1 as the fourth observed change.
        AccountHelper.relogin(game);
        assertFalse(OperateCore.get().user().isValid());
        assertFalse(((UserInfo) seen.get(2)).isValid());
        click("ct_account_dialog_confirm");
        // Waits on seen rather than answers because relogin takes no callback.
        Await.until(() -> seen.size() == 4);
        assertEquals("u1", OperateCore.get().user().uid);
    }

    @Test
    public void cancelFailsAndTheLinksOpenTheirPages() throws Exception {
        AccountSwitcher.switchAccount(game, 22, callback);
        TextView prompt = shownDialog().findViewById(ResourceHelper.viewId("ct_account_dialog_privacy"));
        assertEquals("登录即同意《联通统一认证服务条款》和《用户协议》", prompt.getText().toString());
        Spanned text = (Spanned) prompt.getText();
        // The prompt holds two bracketed titles, and each title is a ClickableSpan.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        List<String> opened = new ArrayList<>();
        for (ClickableSpan link : links) {
            // Each click starts an activity for that link's page. getNextStartedActivity pops that
            // intent, so each span is paired with its own URL. The spans' order is not fixed,
            // which is why contains is used below.
            link.onClick(prompt);
            opened.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + " "
                    + shadowOf(game).getNextStartedActivity().getDataString());
        }
        assertTrue(opened.contains("《联通统一认证服务条款》 https://m.sdk-api.example/openapiv2/oauth-operatorPrivacy.html"));
        assertTrue(opened.contains("《用户协议》 https://m.sdk-api.example/openapiv2/oauth-agreement.html"));

        click("ct_account_dialog_cancel");
        assertEquals(null, shownDialog());
        // Cancel answers with code 1 and no success. It publishes no user and sends no quick-login
        // request.
        assertEquals(1, answers.get(0).code());
        assertFalse(answers.get(0).isSuccess());
        assertTrue(seen.isEmpty());
        assertTrue(StandInServer.get().requestsTo("oauth-quickLogin.html").isEmpty());
    }
}
