/*
 * Exercises the SDK's captcha layouts, dialogs and fragment-hosting screen on a plain activity,
 * after the platform is initialized against the backend installed before each test. The test class
 * itself is the listener for every control, and together with the Page fragment it logs each
 * callback into the static events list, so most tests end by comparing that list in order. find()
 * searches whatever root was set last, either a captcha layout set as content or a shown dialog's
 * decor view, so a test must set the root before looking views up. The main looper and the clock
 * are advanced by hand so posted work, countdowns and animations run.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.account.verify.BlockContainer;
import cn.m4399.operate.account.verify.BlockVerifyLayout;
import cn.m4399.operate.account.verify.CaptchaImages;
import cn.m4399.operate.account.verify.ClickVerifyLayout;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog.DialogParams;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.OperateBackend;

/** The captchas (a 544 x 306 image on 272 x 153 dp), dialogs and SDK screen, over the game. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest implements BlockVerifyLayout.VerifyListener, ClickVerifyLayout.ClickVerifyListener,
        DialogInterface.OnClickListener {
    /**
     * Static because Page is a static nested class and cannot reach an instance field. It holds
     * progress ints, point lists, refresh booleans, dialog button codes and page strings.
     */
    static final List<Object> events = new ArrayList<>();
    /**
     * The answer every Page gives to a back press: true keeps the press.
     */
    static boolean intercept;
    private Activity game;
    private View root;

    @Override
    public void onSeekChanged(int progress) {
        events.add(progress);
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        events.add(points);
    }

    @Override
    public void onRefresh(boolean isUserAction) {
        events.add(isUserAction);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        events.add(which);
    }

    /**
     * Inflates a fixed layout and logs its creation, back presses and exit under the name in its
     * arguments, so the event order shows which fragment each step reached.
     */
    public static class Page extends AbsFragment {
        private String name() {
            return getArguments().getString("name");
        }

        @Override
        protected int getLayoutId() {
            return ResourceHelper.layoutId("m4399_ope_navigation_bar");
        }

        @Override
        protected void initViews() {
            events.add("page " + name());
        }

        @Override
        public boolean interceptBackPress() {
            events.add("back " + name());
            return intercept;
        }

        @Override
        public void onExit() {
            events.add("exit " + name());
        }
    }

    @Before
    public void startPlatform() {
        OperateBackend.install();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(game, new OperateConfig("game-key", 0));
        // Cleared after init because the list is static and outlives each test.
        events.clear();
    }

    @After
    public void reset() {
        // Lets the next test's init run again, and restores the enter animation and intercept flag
        // that single tests change.
        OperateCore.get().initialized = false;
        AppConfig.getTransition().enterAnim = android.R.anim.fade_in;
        intercept = false;
    }

    private <T extends View> T find(String id) {
        return root.findViewById(ResourceHelper.viewId(id));
    }

    private static Bitmap image(int width) {
        // Every test image is 306 px high, 544 wide for a background and 60 wide for the slider's
        // block.
        return Bitmap.createBitmap(width, 306, Bitmap.Config.ARGB_8888);
    }

    private BlockVerifyLayout slider() {
        BlockVerifyLayout layout = new BlockVerifyLayout(game, null);
        game.setContentView(root = layout);
        layout.setListener(this);
        // Idling runs what showing the captcha posted, so the views are ready before any drag.
        layout.showCaptcha(new CaptchaImages(image(544), image(60)));
        ShadowLooper.idleMainLooper();
        return layout;
    }

    /** Presses the thumb at its left edge (x 5 on the 272 x 40 bar), drags it to x 120, lets go. */
    private void drag() {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            find("seek_captcha_bar").dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], i == 0 ? 5 : 120, 20, 0));
        }
    }

    @Test
    public void sliderDragAndReleaseReportsTheScaledOffset() {
        slider();
        drag();
        // The block moved 88 px of the 272 px image: 176 of 544.
        assertEquals(Arrays.<Object>asList(176), events);
    }

    @Test
    public void sliderShowsSlidesBackCountsDownAndResets() {
        BlockVerifyLayout layout = slider();
        BlockContainer container = find("seek_captcha_view");
        assertEquals(View.VISIBLE, container.getVisibility());
        // The 306 px image is shown at half size, 153 high, the same factor of 2 that turns 88
        // into 176.
        assertEquals(153, container.getDrawable().getIntrinsicHeight());

        // Tapping refresh reports onRefresh(true), while the refresh after the slide back reports
        // false.
        find("seek_captcha_refresh_progress").performClick();
        drag();
        layout.animateBack(true);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The block slid back and asked for a new captcha; the thumb, back where it started,
        // takes the same drag again.
        drag();
        assertEquals(Arrays.<Object>asList(true, 176, false, 176), events);

        // The countdown shows 3, 2 and 1 a second apart, then brings back the refresh button.
        layout.startCountdown();
        for (String count : new String[]{"3", "2", "1"}) {
            // Each tick is handled a few ms late, as on a device.
            ShadowSystemClock.advanceBy(5, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals(count, text("seek_captcha_refresh_countdown"));
            // The 995 ms here plus the next 5 ms make each step exactly one second.
            ShadowLooper.idleMainLooper(995, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, find("seek_captcha_refresh_progress").getVisibility());

        // After a reset the image is hidden behind the loading view, and a drag reports nothing.
        layout.resetVerify();
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, find("seek_captcha_loading_view").getVisibility());
        drag();
        assertEquals(4, events.size());
    }

    private ClickVerifyLayout clicks(int taps) {
        ClickVerifyLayout layout = new ClickVerifyLayout(game, null);
        game.setContentView(root = layout);
        layout.setListener(this);
        // The background is 544 px on a 272 dp view, so tap coordinates are doubled. The tap at
        // (10, 5) is reported as (20, 10).
        layout.showCaptcha(image(544), "tap the words");
        ShadowLooper.idleMainLooper();
        for (int i = 1; i <= taps; i++) {
            // Tap i lands at (10i, 5i), counting from 1.
            find("click_captcha_view").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10 * i, 5 * i, 0));
        }
        return layout;
    }

    @Test
    public void fourTapsReportTheScaledPoints() {
        // The points are reported once, as one list, when the fourth tap lands.
        clicks(4);
        assertEquals(Arrays.<Object>asList(Arrays.asList(Pair.create(20, 10), Pair.create(40, 20),
                Pair.create(60, 30), Pair.create(80, 40))), events);
    }

    @Test
    public void clickCaptchaShowsIgnoresAFifthTapFailsAndResets() {
        ClickVerifyLayout layout = clicks(5);
        assertEquals("tap the words", text("click_captcha_bar"));
        // Still one report, because the fifth tap added neither an event nor a point.
        assertEquals(1, events.size());
        // Four numbered points are drawn; the fifth tap added none.
        Canvas canvas = new Canvas(image(544));
        find("click_captcha_view").draw(canvas);
        assertEquals(4, shadowOf(canvas).getTextHistoryCount());

        // A failed check swaps the prompt for the failure string and the bar for its failure
        // background. Reset then hides the image behind the loading view and empties the prompt.
        layout.showFailed();
        assertEquals(game.getString(ResourceHelper.stringId("m4399_ope_verify_failed")), text("click_captcha_bar"));
        assertEquals(ResourceHelper.drawableId("m4399_ope_click_catpcha_text_bar_fail_bg"),
                shadowOf(find("click_captcha_bar").getBackground()).getCreatedFromResId());

        layout.reset();
        assertEquals(View.INVISIBLE, find("click_captcha_view").getVisibility());
        assertEquals(View.VISIBLE, find("click_captcha_loading_view").getVisibility());
        assertEquals("", text("click_captcha_bar"));
    }

    private <T extends Dialog> T show(T dialog) {
        dialog.show();
        // Later find() calls search this dialog's window.
        root = dialog.getWindow().getDecorView();
        return dialog;
    }

    private String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void confirmPositiveClickReachesItsListener() {
        show(new ConfirmDialog(game, new DialogParams().setPositiveButton("OK", this), "Sure?"));
        find("m4399_id_tv_positive").performClick();
        assertEquals(Arrays.<Object>asList(DialogInterface.BUTTON_POSITIVE), events);
    }

    @Test
    public void confirmTitleButtonsAndMessage() {
        int cancel = ResourceHelper.stringId("m4399_action_cancel");
        show(new ConfirmDialog(game, new DialogParams().setTitle("Title")
                .setNegativeButton(cancel, this).setPositiveButton("OK", this), "Sure?"));
        assertEquals(View.VISIBLE, find("m4399_id_tv_dialog_title").getVisibility());
        assertEquals("Title", text("m4399_id_tv_dialog_title"));
        assertEquals(game.getString(cancel), text("m4399_id_tv_negative"));
        assertEquals("OK", text("m4399_id_tv_positive"));
        // With two buttons the vertical-divider stub is not found by its id, while the
        // single-button dialog below still has it. The message scrolls inside the dialog.
        assertNull(find("m4399_id_stub_vertical_divider"));
        assertTrue(((TextView) find("m4399_component_tv_message")).getMovementMethod() instanceof ScrollingMovementMethod);
        find("m4399_id_tv_negative").performClick();
        assertEquals(Arrays.<Object>asList(DialogInterface.BUTTON_NEGATIVE), events);

        // Width 0 counts as no width. With only a negative button and no title, the title hides
        // and the button takes the single-button background.
        Dialog alone = show(new ConfirmDialog(game, new DialogParams().setWidth(0).setNegativeButton("No", this), "Sure?"));
        assertEquals(View.GONE, find("m4399_id_tv_dialog_title").getVisibility());
        assertEquals(ResourceHelper.drawableId("m4399_ope_support_dialog_btn_single_bg"),
                shadowOf(find("m4399_id_tv_negative").getBackground()).getCreatedFromResId());
        assertNotNull(find("m4399_id_stub_vertical_divider"));
        // No width given: the medium width.
        assertEquals(game.getResources().getDimensionPixelOffset(ResourceHelper.dimenId("m4399_dialog_width_medium")),
                alone.getWindow().getAttributes().width);
    }

    private HtmlDialog html(int navStyle) {
        // Same page and title each time, and navStyle picks where the navigation bar goes.
        return show(new HtmlDialog(game, "https://p.example/a", navStyle, new DialogParams()
                .setContentLayout(ResourceHelper.layoutId("m4399_ope_uc_general_html")).setTitle("Title")));
    }

    @Test
    public void htmlDialogNavigationBackAndLoadError() {
        // Style 1 uses the outside-navigation stub. Style 2 drops the navigation bar and titles
        // the dialog itself, and style 0 puts the bar inside, carrying the title.
        html(1);
        assertNotNull(find("m4399_webview_stub_outside_nav"));
        html(2);
        assertNull(find("m4399_navigation_bar"));
        assertEquals("Title", text("m4399_id_tv_dialog_title"));

        HtmlDialog outside = html(0);
        assertNotNull(find("m4399_webview_stub_inside_nav"));
        assertEquals("Title", text("m4399_navigation_bar_title"));
        WebView web = find("m4399_native_webview");
        ShadowWebView page = shadowOf(web);
        // Two history entries and a finished load let the bar's back button call goBack once.
        page.pushEntryToHistory("https://p.example/a");
        page.pushEntryToHistory("https://p.example/b");
        page.getWebViewClient().onPageFinished(web, "https://p.example/b");
        find("m4399_navigation_bar_back").performClick();
        assertEquals(1, page.getGoBackInvocations());

        web.loadUrl("https://p.example/c");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP and brings up the error view. Its header opens
        // system settings, and its body reloads the dialog's own URL a, not the failed c.
        page.getWebViewClient().onReceivedError(web, -2, "no network", "https://p.example/c");
        assertEquals(View.VISIBLE, find("m4399_webview_error_view_container").getVisibility());
        find("m4399_webview_error_view_header").performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        find("m4399_webview_error_view_container").performClick();
        assertEquals("https://p.example/a", page.getLastLoadedUrl());

        // Once the first URL has loaded again, back no longer calls goBack, so the count stays 1,
        // and it closes the dialog instead.
        page.getWebViewClient().onPageFinished(web, "https://p.example/a");
        find("m4399_navigation_bar_back").performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(outside.isShowing());
    }

    private OperateActivity screen(boolean withEntry) {
        // The "name" string reaches the entry Page's arguments, hence its "page entry" event.
        AbsActivity.ActivityBuilder builder = AbsActivity.createBuilder(game, OperateActivity.class).putString("name", "entry");
        if (withEntry) {
            builder.setEntryFragment(Page.class);
        }
        builder.start();
        // The builder only starts an intent, and the screen is built from the intent the game
        // started.
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static Page page(String name) {
        Page page = new Page();
        page.setArguments(new Bundle());
        page.getArguments().putString("name", name);
        return page;
    }

    @Test
    public void screenHostsItsEntryFragment() {
        OperateActivity screen = screen(true);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(ResourceHelper.viewId("m4399_fragment_container")).isVisible());
        assertEquals(Arrays.<Object>asList("page entry"), events);
    }

    @Test
    public void screenNavigationBackExitAndBrokenStarts() {
        // A non-default enter animation makes the replaced and pushed pages animate with an
        // AnimationSet.
        AppConfig.getTransition().enterAnim = android.R.anim.slide_in_left;
        OperateActivity screen = screen(true);
        FragmentManager fragments = screen.getSupportFragmentManager();
        Page replaced = page("replaced");
        // Replacing with true and pushing each add a back-stack entry, two in all.
        screen.replaceFragment(replaced, true);
        Page pushed = page("pushed");
        screen.pushFragment(pushed);
        fragments.executePendingTransactions();
        assertTrue(replaced.getView().getAnimation() instanceof AnimationSet);
        assertTrue(pushed.getView().getAnimation() instanceof AnimationSet);

        // With intercept set, replaced is asked first and keeps the press, so nothing pops. Once
        // cleared, replaced and then pushed are asked, and one entry pops.
        intercept = true;
        screen.onBackPressed();
        assertEquals(2, fragments.getBackStackEntryCount());
        intercept = false;
        screen.onBackPressed();
        fragments.executePendingTransactions();
        assertEquals(1, fragments.getBackStackEntryCount());
        // Finishing calls onExit only on the page that is left, replaced.
        screen.finish();
        assertEquals(Arrays.<Object>asList("page entry", "page replaced", "page pushed", "back replaced",
                "back replaced", "back pushed", "exit replaced"), events);

        // Without an entry fragment the screen finishes at once, and a toast reports a broken
        // state.
        assertTrue(screen(false).isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals(game.getString(ResourceHelper.stringId("m4399_error_broken_state")), ShadowToast.getTextOfLatestToast());
        // Uninitialized, the screen also finishes and creates no Page, so the events stay at 7.
        OperateCore.get().initialized = false;
        assertTrue(screen(true).isFinishing());
        assertEquals(7, events.size());
    }
}
