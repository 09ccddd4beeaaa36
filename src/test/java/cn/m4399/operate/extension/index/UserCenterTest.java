/*
 * Tests the user center page in its two forms: UserCenterDialog, and an OperateActivity screen
 * opened by UserCenterFragment.start. Setup gives the backend a platform config with ping bounds
 * 100 and 300, forum f9, a coupon list URL and a service URL. It initialises the SDK, waits until
 * the loaded config enables the service, then signs in u1. Tests drive the page through its
 * "personalCenter" JavaScript interface on a separate thread, as a WebView does, then idle the
 * main looper. They read the WebView's last loaded URL to see which script the SDK pushed into the
 * page. Teardown clears observers and flags held by the OperateCore singleton and resets the
 * backend fields.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

import cn.m4399.operate.MessageReadCache;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.OperateBackend;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * Page URL both forms load. It is also the URL passed to onPageFinished in pageFinished.
     */
    private static final String UC = "https://m.sdk-api.example/uc.html";
    /**
     * Action of the intents the page's clicks start once an activity handling it is registered
     * (see installGameBox).
     */
    private static final String ROUTER = "com.m4399.gamecenter.action.ROUTER";
    private final OperateBackend backend = OperateBackend.install();
    private Activity game;

    @Before
    public void signIn() throws Exception {
        // org.json accepts the unquoted keys and single quotes. fluent_max 100 and normal_max 300
        // decide the ping labels checked in pingTexts... below.
        backend.platformConfig = new JSONObject("{ping:{fluent_max:100,normal_max:300},circle:{forum_id:'f9'},"
                + "coupon:{list_url:'https://m.sdk-api.example/coupons.html'},account:{switch_limited:1},"
                + "service:{enabled:1,url:'https://m.sdk-api.example/service.html'}}");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(game, new OperateConfig("game-key", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        // The service flag comes from the loaded platform config, so waiting for it means the
        // config has arrived before u1 signs in.
        Await.until(() -> OperateCore.get().config().service.enabled);
        signIn("u1");
    }

    @After
    public void reset() throws Exception {
        // A test that leaves a form open would leave its observers on the singletons, so they are
        // removed here.
        OperateCore.get().pingObservable().deleteObservers();
        users().deleteObservers();
        OperateCore.get().setUser(new UserInfo());
        OperateCore.get().couponState().setNew(false);
        OperateCore.get().assistant().setVisible(true);
        backend.platformConfig = null;
        backend.latestMessageId = "";
    }

    /** Sets the signed-in user as the sign-in does with the platform's answer. */
    private void signIn(String uid) {
        UserInfo user = new UserInfo();
        // addUser returns the user's JSON. setUser notifies the users observable, which the open
        // forms watch.
        user.parse(backend.addUser(uid));
        OperateCore.get().setUser(user);
    }

    private static Observable users() throws Exception {
        // users is a private Observable on OperateCore, read by reflection so tests can count its
        // observers and clear them in teardown.
        Field users = OperateCore.class.getDeclaredField("users");
        users.setAccessible(true);
        return (Observable) users.get(OperateCore.get());
    }

    private static WebView page(Dialog dialog) {
        return dialog.findViewById(ResourceHelper.viewId("m4399_native_webview"));
    }

    private static String loaded(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private OperateActivity startScreen() {
        UserCenterFragment.start(game, UC);
        // start only sends an intent from the game activity. Building OperateActivity from that
        // intent is what creates the screen and its WebView.
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private void installGameBox() {
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.RouterActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter filter = new IntentFilter(ROUTER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(box, filter);
    }

    /** Calls the page's "personalCenter" interface as the page does, on its own thread. */
    private static Object js(WebView page, String name, String... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("personalCenter");
        final Object[] out = new Object[2];
        // Invokes every public method with the given name, passing the strings as arguments. If
        // none matches, nothing runs and null is returned.
        for (final Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Thread thread = new Thread(() -> {
                    try {
                        out[0] = m.invoke(bridge, (Object[]) args);
                    } catch (Throwable e) {
                        out[1] = e;
                    }
                }, "JavaBridge");
                thread.start();
                // join waits for the call to finish, so out holds its result or its exception
                // before it is read.
                thread.join();
            }
        }
        if (out[1] != null) {
            // Rethrows a failure inside the bridge as an AssertionError named after the method, so
            // the test fails there.
            throw new AssertionError(name, (Throwable) out[1]);
        }
        // Runs the work the bridge posted to the main thread, so dialogs and loaded URLs can be
        // asserted straight away.
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    private static String extras(Intent intent) {
        // The TreeMap sorts extras by key so the string is stable, e.g. ROUTER + "{id=5,
        // page=gameDetail}".
        TreeMap<String, Object> extras = new TreeMap<>();
        for (String key : intent.getExtras().keySet()) {
            extras.put(key, intent.getExtras().get(key));
        }
        return intent.getAction() + extras;
    }

    /** The page finished loading: what the SDK runs in it once the latest message is known. */
    private static String pageFinished(WebView page) throws Exception {
        // Loading about:blank first lets the wait below spot the next URL. The SDK's script load
        // may come later, once the latest message is known.
        page.loadUrl("about:blank");
        shadowOf(page).getWebViewClient().onPageFinished(page, UC);
        Await.until(() -> !"about:blank".equals(loaded(page)));
        return loaded(page);
    }

    @Test
    public void dialogGivesThePageTheUserAndClosesOnBack() throws Exception {
        UserCenterDialog dialog = new UserCenterDialog(game, UC);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(UC, loaded(page(dialog)));
        // The user interface returns a JSON string. Its accessToken is access-u1, following the
        // backend's naming.
        JSONObject user = new JSONObject((String) js(page(dialog), "user"));
        assertEquals("u1 access-u1 state-u1 https://avatar.example/u1.png nick-u1 name-u1", user.get("uid") + " "
                + user.get("accessToken") + " " + user.get("state") + " " + user.get("avatar") + " "
                + user.get("nick") + " " + user.get("name"));

        // Back must remove both forms' observers (count 0) and make the hidden assistant visible
        // again.
        OperateCore.get().assistant().setVisible(false);
        js(page(dialog), "backPressed");
        assertFalse(dialog.isShowing());
        assertEquals(0, OperateCore.get().pingObservable().countObservers() + users().countObservers());
        assertTrue(OperateCore.get().assistant().isVisible());
    }

    @Test
    public void pingTextsUserRefreshAndRedDotReachBothForms() throws Exception {
        UserCenterDialog dialog = new UserCenterDialog(game, UC);
        dialog.show();
        List<WebView> pages = Arrays.asList(page(dialog),
                (WebView) startScreen().findViewById(ResourceHelper.viewId("m4399_native_webview")));

        // With bounds 100 and 300: 0 shows the empty "--" text, 99 (below 100) gets the first
        // label, 100 reaches the middle label, and 300 reaches the last.
        int[] pings = {0, 99, 100, 300};
        String[] texts = {"网络延迟：--", "网络延迟：99ms 流畅", "网络延迟：100ms 一般", "网络延迟：300ms 不流畅"};
        for (int i = 0; i < pings.length; i++) {
            // A single publish reaches both the dialog's page and the screen's page.
            OperateCore.get().pingObservable().publish(pings[i]);
            ShadowLooper.idleMainLooper();
            for (WebView page : pages) {
                assertEquals("javascript: if(window.pingObservable) window.pingObservable('" + texts[i] + "');", loaded(page));
            }
        }

        // An unread latest message m7 makes a finished page show the red dot. Once m7 is marked
        // read, the page gets the ping script instead.
        backend.latestMessageId = "m7";
        for (WebView page : pages) {
            assertEquals("javascript:window.msgRedDotVisible();", pageFinished(page));
        }
        new MessageReadCache().markRead("m7");
        for (WebView page : pages) {
            assertTrue(pageFinished(page).startsWith("javascript: if(window.pingObservable)"));
        }

        // Changing the signed-in user makes both pages load the userRefresh script.
        signIn("u2");
        ShadowLooper.idleMainLooper();
        for (WebView page : pages) {
            assertEquals("javascript:window.userRefresh();", loaded(page));
        }
    }

    @Test
    public void dialogClicksOpenTheirPages() throws Exception {
        UserCenterDialog dialog = new UserCenterDialog(game, UC);
        dialog.show();
        WebView page = page(dialog);
        OperateCore.get().couponState().setNew(true);
        // Reading the coupon state clears it, so the second read returns false.
        assertEquals(Arrays.asList(true, false), Arrays.asList(js(page, "isNewCouponState"), js(page, "isNewCouponState")));

        js(page, "itemClick", "{\"source\":\"coupon\"}");
        assertTrue(latest() instanceof CouponListDialog);
        // The coupon list URL gets the current user's state appended, state-u1 here.
        assertEquals("https://m.sdk-api.example/coupons.html?state=state-u1", loaded(page(latest())));
        js(page, "alHtmlClick", "{\"name\":\"Report\",\"url\":\"https://m.sdk-api.example/report.html?a=1\",\"isReportViolationType\":true}");
        assertTrue(latest() instanceof ReportViolationDialog);
        assertEquals("https://m.sdk-api.example/report.html?a=1&sdk_version=1.0.0", loaded(page(latest())));
        js(page, "alHtmlClick", "{\"name\":\"News\",\"url\":\"https://m.sdk-api.example/news.html\"}");
        // Exact class is compared because ReportViolationDialog is also a dialog that loads a
        // page.
        assertEquals(UserCenterHtmlDialog.class, latest().getClass());
        assertEquals("https://m.sdk-api.example/news.html", loaded(page(latest())));
        js(page, "recommendItemClick", "{\"name\":\"Game\",\"url\":\"https://m.sdk-api.example/game.html\",\"id\":5}");
        assertEquals(UserCenterHtmlDialog.class, latest().getClass());
        assertEquals("https://m.sdk-api.example/game.html", loaded(page(latest())));

        js(page, "itemClick", "{\"source\":\"service\"}");
        Intent service = shadowOf(game).getNextStartedActivity();
        // The service item opens OperateActivity with CustomerServiceFragment54 as its entry
        // fragment, and that fragment loads the config's service URL.
        assertEquals(CustomerServiceFragment54.class.getName(), service.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        Activity screen = Robolectric.buildActivity(OperateActivity.class, service).setup().get();
        assertEquals("https://m.sdk-api.example/service.html",
                loaded((WebView) screen.findViewById(ResourceHelper.viewId("m4399_native_webview"))));
        // With the service disabled in config, the same click starts nothing.
        OperateCore.get().config().service.enabled = false;
        js(page, "itemClick", "{\"source\":\"service\"}");
        assertNull(shadowOf(game).getNextStartedActivity());

        installGameBox();
        // Each row gives the bridge method, its JSON argument (null for none) and the expected
        // sorted extras. circleItemClick takes its target from forum_id f9.
        String[][] routes = {
                {"dynamicClick", null, "{page=dynamic}"},
                {"circleItemClick", "{\"tid\":12}", "{extra=extra_user_center_dialog, id=12, target=f9}"},
                {"websiteClick", null, "{page=website}"},
                {"giftClick", "{\"action\":\"g1\"}", "{action=g1, page=gift}"},
                {"qaClick", null, "{page=qa}"},
                {"toolItemClick", "{\"id\":3,\"title\":\"Map\",\"url\":\"tool://map\"}",
                        "{action=tool://map, extra=tool://map, id=3, page=tool, target=Map, title=Map}"},
                {"itemClick", "{\"source\":\"strategy\"}", "{page=strategy}"},
                {"itemClick", "{\"source\":\"circle\"}", "{page=circle}"},
                {"recommendItemClick", "{\"name\":\"Game\",\"url\":\"https://m.sdk-api.example/game.html\",\"id\":5}",
                        "{id=5, page=gameDetail}"}};
        for (String[] route : routes) {
            js(page, route[0], route[1] == null ? new String[0] : new String[]{route[1]});
            // The method name is the assertion message, so a failure names the route that broke.
            assertEquals(route[0], ROUTER + route[2], extras(shadowOf(game).getNextStartedActivity()));
        }

        // With a user signed in, switchAccount opens the account confirm dialog. With an empty
        // user, it only shows a toast.
        js(page, "switchAccount");
        assertTrue(latest().findViewById(ResourceHelper.viewId("ct_account_dialog_confirm")) != null);
        OperateCore.get().setUser(new UserInfo());
        js(page, "switchAccount");
        assertEquals("当前无法切换账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenFormIsTranslucentOpensPagesFromThePageThreadAndClosesOnBack() throws Exception {
        OperateActivity screen = startScreen();
        // The screen form must use a translucent window theme.
        assertTrue(screen.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        WebView page = screen.findViewById(ResourceHelper.viewId("m4399_native_webview"));
        assertEquals(UC, loaded(page));
        assertEquals("u1", new JSONObject((String) js(page, "user")).get("uid"));

        js(page, "recommendItemClick", "{\"name\":\"Game\",\"url\":\"https://m.sdk-api.example/game.html\",\"id\":5}");
        assertEquals(UserCenterHtmlDialog.class, latest().getClass());
        assertEquals("https://m.sdk-api.example/game.html", loaded(page(latest())));
        js(page, "alHtmlClick", "{\"name\":\"Report\",\"url\":\"https://m.sdk-api.example/report.html\",\"isReportViolationType\":true}");
        assertTrue(latest() instanceof ReportViolationDialog);
        assertEquals("https://m.sdk-api.example/report.html?sdk_version=1.0.0", loaded(page(latest())));
        installGameBox();
        js(page, "recommendItemClick", "{\"name\":\"Game\",\"url\":\"https://m.sdk-api.example/game.html\",\"id\":5}");
        // From the screen form the router intent is started by the screen activity, not the game
        // activity.
        assertEquals(ROUTER + "{id=5, page=gameDetail}", extras(shadowOf(screen).getNextStartedActivity()));

        OperateCore.get().assistant().setVisible(false);
        js(page, "backPressed");
        assertTrue(screen.isFinishing());
        assertEquals(0, OperateCore.get().pingObservable().countObservers() + users().countObservers());
        assertTrue(OperateCore.get().assistant().isVisible());
    }
}
