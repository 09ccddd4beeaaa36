package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.OperateBackend;

@RunWith(RobolectricTestRunner.class)
public class CaptchaViewsTest {
    private final List<Object> events = new ArrayList<>();
    private Activity game;
    private View root;

    @Before
    public void startPlatform() {
        OperateBackend.install();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.init(game, new OperateConfig("game-key", 0));
    }

    private <T extends View> T find(String id) {
        return root.findViewById(ResourceHelper.viewId(id));
    }

    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
    }

    private static Bitmap image(int width) {
        return Bitmap.createBitmap(width, 306, Bitmap.Config.ARGB_8888);
    }

    /** A slider captcha placed in the game's screen, showing a 544 x 306 captcha. */
    private BlockVerifyLayout slider() {
        BlockVerifyLayout layout = new BlockVerifyLayout(game, null);
        game.setContentView(root = layout);
        layout.setListener(new BlockVerifyLayout.VerifyListener() {
            @Override
            public void onSeekChanged(int progress) {
                events.add(progress);
            }

            @Override
            public void onRefresh(boolean isUserAction) {
                events.add(isUserAction);
            }
        });
        layout.showCaptcha(new CaptchaImages(image(544), image(60)));
        ShadowLooper.idleMainLooper();
        return layout;
    }

    /** Presses the thumb at its left edge (x 5 on the 272 x 40 bar), drags it to x 120, lets go. */
    private void drag() {
        View bar = find("seek_captcha_bar");
        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 120);
        touch(bar, MotionEvent.ACTION_UP, 120);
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
        assertEquals(View.INVISIBLE, find("seek_captcha_loading_view").getVisibility());
        assertEquals(153, container.getDrawable().getIntrinsicHeight());
        assertEquals(272, container.getDrawable().getIntrinsicWidth());

        find("seek_captcha_refresh_progress").performClick();
        drag();
        layout.animateBack(true);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The block slid back and asked for a new captcha; the thumb, back where it started,
        // takes the same drag again.
        drag();
        assertEquals(Arrays.<Object>asList(true, 176, false, 176), events);

        layout.startCountdown();
        TextView countdown = find("seek_captcha_refresh_countdown");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            shown.add(countdown.getText() + (find("seek_captcha_refresh_progress").isShown() ? "+refresh" : ""));
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        }
        assertEquals(Arrays.asList("3", "2", "1"), shown);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, find("seek_captcha_refresh_progress").getVisibility());

        layout.resetVerify();
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, find("seek_captcha_loading_view").getVisibility());
        drag();
        assertEquals(4, events.size());
    }

    /** A click captcha placed in the game's screen, showing a 544 x 306 captcha. */
    private ClickVerifyLayout clicks() {
        ClickVerifyLayout layout = new ClickVerifyLayout(game, null);
        game.setContentView(root = layout);
        layout.setListener(new ClickVerifyLayout.ClickVerifyListener() {
            @Override
            public void onPointsSelected(List<Pair<Integer, Integer>> points) {
                events.add(points);
            }

            @Override
            public void onRefresh(boolean isUserAction) {
                events.add(isUserAction);
            }
        });
        layout.showCaptcha(image(544), "tap the words");
        ShadowLooper.idleMainLooper();
        return layout;
    }

    private void tap(int times) {
        View image = find("click_captcha_view");
        for (int i = 1; i <= times; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10 * i, 5 * i, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 * i, 5 * i, 0));
        }
    }

    @Test
    public void fourTapsReportTheScaledPoints() {
        clicks();
        tap(4);
        // Taps on the 272 x 153 view, in 544 x 306 image coordinates.
        assertEquals(Arrays.<Object>asList(Arrays.asList(Pair.create(20, 10), Pair.create(40, 20),
                Pair.create(60, 30), Pair.create(80, 40))), events);
    }

    @Test
    public void clickCaptchaShowsIgnoresAFifthTapFailsAndResets() {
        ClickVerifyLayout layout = clicks();
        TextView hint = find("click_captcha_bar");
        assertEquals("tap the words", hint.getText().toString());
        assertEquals(View.VISIBLE, find("click_captcha_view").getVisibility());
        assertEquals(View.INVISIBLE, find("click_captcha_loading_view").getVisibility());
        tap(5);
        assertEquals(1, events.size());

        layout.showFailed();
        assertEquals(game.getString(ResourceHelper.stringId("m4399_ope_verify_failed")), hint.getText().toString());
        assertEquals(ResourceHelper.drawableId("m4399_ope_click_catpcha_text_bar_fail_bg"),
                org.robolectric.Shadows.shadowOf(hint.getBackground()).getCreatedFromResId());

        layout.reset();
        assertEquals(View.INVISIBLE, find("click_captcha_view").getVisibility());
        assertEquals(View.VISIBLE, find("click_captcha_loading_view").getVisibility());
        assertEquals("", hint.getText().toString());
    }
}
