/*
 * Tests the login flow after the policy dialog: the web page reporting logins through its
 * JavaScript bridge, grant refusals shown in a tip dialog, closing or backing out of the page, the
 * guards in AppState.checkAndLogin, and authorization through an installed app. openLogin and
 * pageLogsIn drive the UI the way a user and the page script would, and results holds the "code
 * message" strings the game's listener received.
 */
package sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import com.m3839.union.fcm.internal.PolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import app.net.http.HttpUtils;
import app.zenvario.TipDialog;
import login.bridge.JsBridge;
import login.model.UserInfo;
import sdk.callback.InitUiCallback;
import sdk.login.ui.AuthorizeFragment;
import sdk.login.ui.LoginTipDialogFragment;
import sdk.login.ui.LoginWebDialogFragment;
import testsupport.Await;
import testsupport.SdkRun;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkRun {

    /** Starts the SDK for an adult game with no saved login and taps "去认证": the login opens. */
    void openLogin() throws Exception {
        register("1001", 1);
        start("1001");
        Await.until(() -> shown(PolicyDialog.class) != null);
        shown(PolicyDialog.class).confirmButton.performClick();
        Await.until(() -> shown(LoginWebDialogFragment.class) != null || shown(AuthorizeFragment.class) != null);
    }

    /** The login page reports a login, as the page's script does through HykbJsInterface. */
    void pageLogsIn(String uid) {
        LoginWebDialogFragment web = shown(LoginWebDialogFragment.class);
        // Calls the object the web view registered as HykbJsInterface directly, passing the login
        // JSON, code 100 and "ok" as the page would.
        JsBridge page = (JsBridge) shadowOf(web.webView).getJavascriptInterface("HykbJsInterface");
        page.onLoginCallback("{\"userId\":\"" + uid + "\",\"nick\":\"Nick " + uid + "\",\"token\":\"token-" + uid
                + "\",\"loginType\":\"1\"}", 100, "ok");
    }

    @Test
    public void webLoginGivesTheGameItsUserAndSavesTheLogin() throws Exception {
        user("u1");
        openLogin();
        pageLogsIn("u1");
        // A successful login closes the page and the policy, exposes the nick as the SDK user and
        // starts heartbeat requests.
        Await.until(() -> results.contains("100 login success"));
        assertNull(shown(LoginWebDialogFragment.class));
        assertNull(shown(PolicyDialog.class));
        assertEquals("Nick u1", com.m3839.union.fcm.UnionFcmSDK.getUser().nick);
        assertTrue(server.requestsTo("/sdk/heartbeat").size() > 0);

        final List<UserInfo> rechecked = new ArrayList<>();
        // After a reset, login reads the saved login back: the callback gets u1 with its nick and
        // a token.
        AppState.Holder.instance.reset();
        AppState.Holder.instance.login(game, new InitUiCallback() {
            public void onUserInfo(UserInfo userInfo) {
                rechecked.add(userInfo);
            }

            public void onError(int code, String message) {
            }
        });
        Await.until(() -> rechecked.size() == 1);
        assertEquals("u1", rechecked.get(0).userId);
        assertEquals("Nick u1", rechecked.get(0).nick);
        assertNotNull(rechecked.get(0).accessToken);
    }

    @Test
    public void grantRefusalsShowTheTipOrFail() throws Exception {
        // grantCode makes the backend refuse the grant for that user: 2002 for banned, 2003 for
        // elsewhere.
        user("banned").grantCode = 2002;
        user("elsewhere").grantCode = 2003;
        user("u1");
        openLogin();
        pageLogsIn("banned");
        Await.until(() -> shown(LoginTipDialogFragment.class) != null);
        LoginTipDialogFragment tip = shown(LoginTipDialogFragment.class);
        assertEquals("账号已被封禁", tip.tipText.getText().toString());
        assertEquals("切换账号", tip.positiveButton.getText().toString());

        // A second refusal reuses the open tip dialog, changes its button text and clears the
        // saved login.
        pageLogsIn("elsewhere");
        Await.until(() -> "重新登录".contentEquals(tip.positiveButton.getText()));
        assertSame(tip, shown(LoginTipDialogFragment.class));
        assertEquals("", HttpUtils.getSavedState(game));

        HttpUtils.lastClickTime = 0;
        tip.positiveButton.performClick();
        assertNull(shown(LoginTipDialogFragment.class));
        // An unknown user fails with 2001, and a known one then succeeds. Refusals shown in the
        // tip never reach the game, so results holds only these two entries.
        pageLogsIn("nobody");
        Await.until(() -> results.contains("2001 login failed"));
        pageLogsIn("u1");
        Await.until(() -> results.contains("100 Login Success"));
        assertNull(shown(LoginWebDialogFragment.class));
        assertNull(shown(PolicyDialog.class));
        assertEquals(List.of("2001 login failed", "100 Login Success"), results);

        HttpUtils.lastClickTime = 0;
        // The tip's negative button exits: the game gets 2005 and the process is killed.
        tip.negativeButton.performClick();
        assertTrue(results.contains("2005 Exit Game"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pageClosedOrBackShowsThePolicyAgain() throws Exception {
        openLogin();
        PolicyDialog policy = shown(PolicyDialog.class);
        JsBridge page = (JsBridge) shadowOf(shown(LoginWebDialogFragment.class).webView).getJavascriptInterface("HykbJsInterface");
        // Closing the page through the bridge, or with the back key later, returns to the policy
        // dialog without telling the game anything.
        page.onLoginClose();
        assertNull(shown(LoginWebDialogFragment.class));
        assertTrue(results.isEmpty());
        assertTrue(policy.isAdded());

        HttpUtils.lastClickTime = 0;
        policy.confirmButton.performClick();
        Await.until(() -> shown(LoginWebDialogFragment.class) != null);
        shown(LoginWebDialogFragment.class).onBackKey();
        assertNull(shown(LoginWebDialogFragment.class));
        assertTrue(results.isEmpty());
    }

    @Test
    public void loginGuards() throws Exception {
        List<Integer> codes = new ArrayList<>();
        AppState state = AppState.Holder.instance;
        // A null activity gives -1000. The first call with the game adds nothing yet, and the next
        // one, made while it is pending, gives -2.
        state.checkAndLogin(null, (ok, code, user) -> codes.add(code));
        state.checkAndLogin(game, (ok, code, user) -> codes.add(code));
        state.checkAndLogin(game, (ok, code, user) -> codes.add(code));
        assertEquals(List.of(-1000, -2), codes);

        // With no active network the check fails with 1009 and shows a TipDialog.
        shadowOf((ConnectivityManager) game.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        state.checkAndLogin(game, (ok, code, user) -> codes.add(code));
        assertEquals(List.of(-1000, -2, 1009), codes);
        assertNotNull(shown(TipDialog.class));

        final List<UserInfo> saved = new ArrayList<>();
        // With nothing saved, login calls back with null before returning, since the size is
        // checked without waiting.
        state.login(game, new InitUiCallback() {
            public void onUserInfo(UserInfo userInfo) {
                saved.add(userInfo);
            }

            public void onError(int code, String message) {
            }
        });
        assertEquals(1, saved.size());
        assertNull(saved.get(0));
    }

    @Test
    public void gameBoxAppAuthorizes() throws Exception {
        // Installing the package named here and giving the game a signature makes openLogin start
        // that app's authorize activity for a result, instead of showing the web page.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.xmcy.hykb";
        box.setLongVersionCode(237);
        shadowOf(game.getPackageManager()).installPackage(box);
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        user("u2");
        openLogin();

        Intent authorize = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.xmcy.hykb.app.ui.mine.AuthorizeUserActivity", authorize.getComponent().getClassName());
        assertEquals("1001", authorize.getStringExtra("app_id"));
        assertEquals("Example Game", authorize.getStringExtra("app_name"));
        assertEquals(32, authorize.getStringExtra("sign_info").length());
        assertEquals("login_from_purchasesdk", authorize.getStringExtra("user_info_sdk_quest"));

        AuthorizeFragment fragment = shown(AuthorizeFragment.class);
        // A result of 100 without the token extras fails with 2004, a result of 2002 fails with
        // 2002, result 0 with a null intent adds nothing, and the full extras log u2 in.
        fragment.onActivityResult(1001, 100, new Intent().putExtra("user_info_sdk_id", "u2"));
        fragment.onActivityResult(1001, 2002, new Intent());
        fragment.onActivityResult(1001, 0, null);
        fragment.onActivityResult(1001, 100, new Intent().putExtra("user_info_sdk_id", "u2")
                .putExtra("user_info_sdk_token", "token-u2").putExtra("user_info_sdk_type", "1")
                .putExtra("user_info_sdk_nick", "Nick u2"));
        Await.until(() -> results.contains("100 login success"));
        assertEquals(List.of("2004 login failed", "2002 login failed", "100 login success"), results);
    }
}
