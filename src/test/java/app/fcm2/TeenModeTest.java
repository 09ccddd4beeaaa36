/*
 * Drives the teen-mode flow end to end under Robolectric. The local clock is moved by swapping the
 * default time zone, the holiday and workday lists come from the backend installed in setUp, and
 * each test follows the pages the SDK starts while checking what reaches the game listener. The
 * manager, schedule, timer and activity stack are process-wide singletons that outlive a test, so
 * setUp wires the listener and tearDown restores the zone and empties their lists. next() takes
 * pages from the application's started-activity queue in the order they were started, and click()
 * idles the main looper so posted work finishes before the test asserts.
 */
package app.fcm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.m3839.fcm.sdk.internal.ui.HykbContactActivity;
import com.m3839.fcm.sdk.internal.ui.HykbFcmEndActivity;
import com.m3839.fcm.sdk.internal.ui.HykbFcmModeActivity;
import com.m3839.fcm.sdk.internal.ui.HykbFcmNewModeActivity;
import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;
import com.m3839.union.fcm.UnionFcmSDK;
import com.m3839.union.fcm.internal.DialogCallback;
import com.m3839.union.fcm.internal.FcmController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.fcm.DialogConfig;
import app.net.http.HttpUtils;
import standin.FcmBackend;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class TeenModeTest {
    /**
     * Every listener callback lands here as "code message", so tests can compare the exact
     * sequence of reports the game received.
     */
    final List<String> results = new ArrayList<>();
    /**
     * The real default zone, saved before any clock() call so that tearDown can put it back.
     */
    final TimeZone zone = TimeZone.getDefault();
    final FcmManager fcm = FcmManager.InstanceHolder.instance;
    final WorkSchedule schedule = WorkSchedule.Holder.instance;
    ActivityController<Activity> screen;
    Activity game;

    @Before
    public void setUp() {
        // Installed before any activity is built, so the holidays and workdays a test adds to it
        // are what show() gets back.
        FcmBackend.install();
        screen = Robolectric.buildActivity(Activity.class).setup();
        game = screen.get();
        FcmController.Holder.INSTANCE.listener = (code, message) -> results.add(code + " " + message);
    }

    @After
    public void tearDown() {
        // The default zone carries the faked clock, so restoring it returns later tests to real
        // local time.
        TimeZone.setDefault(zone);
        UnionFcmSDK.releaseSDK();
        // These lists live in singletons and would otherwise carry pages, dates and reminders into
        // the next test.
        ActivityStack.getInstance().activities.clear();
        schedule.holidays.clear();
        schedule.workdays.clear();
        fcm.config = null;
        ScheduleTimer.getInstance().reminderTimes.clear();
    }

    /** Makes the local clock read the given weekday of this week at h:m:s. */
    static void clock(int weekday, int h, int m, int s) {
        long now = System.currentTimeMillis();
        // The target time is built from the current UTC instant, and the difference becomes the
        // raw offset of a new default zone. Local time then reads the target while
        // System.currentTimeMillis stays unchanged. For example, at Monday 10:00:00 UTC, asking
        // for Saturday 20:30:00 gives 5 days 10.5 hours, or 469,800,000 ms.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        c.set(Calendar.DAY_OF_WEEK, weekday);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        // The int cast holds because any offset within a week, at most 604,800,000 ms, stays below
        // Integer.MAX_VALUE.
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "test"));
    }

    /** Today as WorkSchedule matches it against the holiday and workday lists. */
    String today() {
        return schedule.dateFormat.format(new Date());
    }

    void show(boolean open) throws Exception {
        // The open flag is stored before the request, so the manager sees it when it decides which
        // UI to show. The config sets portrait orientation, the password 2580, and the contact and
        // tips texts that the tests read back later.
        FcmPreferences.InstanceHolder.instance.saveFcmOpen(game, open);
        fcm.requestHolidaysAndShow(game, new DialogConfig.Builder().setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setPassword("2580").setContact("QQ 12345").setTips("规则").build(), new DialogCallback(FcmController.Holder.INSTANCE));
        // The fetch finishes later, so this waits until either a page has been started or the
        // countdown float exists.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || fcm.countDownFloat != null);
    }

    static <T extends Activity> T next(Class<T> page) {
        // Popping the intent lets the next call see the page started after this one. The class
        // check fails if the flow went to a different page.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    static void click(View button) {
        HttpUtils.lastClickTime = 0;
        assertTrue(button.isEnabled());
        button.performClick();
        // Runs whatever the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static View view(Activity page, String id) {
        return page.findViewById(HttpUtils.getIdResId(page, id));
    }

    /** Types on the page's keyboard and confirms. */
    static void enter(HykbPasswordActivity page, String digits) {
        // Confirm must be disabled before typing. On a second entry this holds only because the
        // rejected entry emptied the field.
        assertFalse(page.confirmButton.isEnabled());
        for (char d : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            // Finds the key labelled with the digit. get(0) throws if the keyboard has no such
            // key.
            page.digitKeyboard.findViewsWithText(keys, String.valueOf(d), View.FIND_VIEWS_WITH_TEXT);
            keys.get(0).performClick();
        }
        click(page.confirmButton);
    }

    static void assertRejected(HykbPasswordActivity page, String toast) {
        // A rejection shows the given toast, empties the field and keeps the page open for another
        // try.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals("", page.passwordEdit.getText().toString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void endPageOutsideWindowClosesTeenModeWithPassword() throws Exception {
        // Saturday 20:30 lies within the hours passwordPagesSetConfirmAndModify plays in. Listing
        // today as a workday is what sends the game to the end page.
        clock(Calendar.SATURDAY, 20, 30, 0);
        FcmBackend.workdays.add(today());
        show(true);

        HykbFcmEndActivity end = next(HykbFcmEndActivity.class);
        // The end page shows the config's tips text and takes its orientation.
        assertEquals("规则", end.contentView.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, end.getRequestedOrientation());
        assertEquals(List.of("1002 open fcm"), results);
        // A full back press, down then up, is swallowed, so the back key cannot leave the end
        // page.
        end.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        end.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(end.isFinishing());

        // The forgot-password text carries a clickable span, and clicking it opens the contact
        // page with the config's contact text.
        Spanned link = (Spanned) end.forgetPasswordView.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(end.forgetPasswordView);
        assertEquals("QQ 12345", ((TextView) view(next(HykbContactActivity.class), "tv_content")).getText().toString());

        // Exit is reported as 2005, and the end page's confirm button still works afterwards.
        click(view(end, "tv_exit_game"));
        assertEquals(List.of("1002 open fcm", "2005 Exit Game"), results);
        click(end.confirmButton);
        HykbPasswordActivity close = next(HykbPasswordActivity.class);
        // 1111 is refused. 2580, the config's password, then closes teen mode: it reports 1001,
        // clears the open flag, empties the activity stack and stops the timer.
        enter(close, "1111");
        assertRejected(close, "密码输入错误，请重试");
        enter(close, "2580");
        assertEquals(List.of("1002 open fcm", "2005 Exit Game", "1001 close fcm"), results);
        assertFalse(fcm.isFcmOpen());
        assertTrue(close.isFinishing() && ActivityStack.getInstance().activities.isEmpty());
        assertFalse(ScheduleTimer.getInstance().running);
    }

    @Test
    public void insideWindowShowsTipRemindersAndBadgeAndClosesEndPage() throws Exception {
        // Making Wednesday a holiday turns it into a rest day. From 20:44:35 there are 925 s to
        // 21:00, which shows as 15 whole minutes.
        clock(Calendar.WEDNESDAY, 20, 44, 35);
        FcmBackend.holidays.add(today());
        show(true);
        // Inside the window no page is started, only the countdown float.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("今日剩余游戏时长：15分钟", tip());
        Intent intent = new Intent().putExtra("key_action", "continue_fcm");
        // An end page opened with the continue extra is finished within four seconds, and the
        // countdown float gives way to the teen-mode float.
        HykbFcmEndActivity end = Robolectric.buildActivity(HykbFcmEndActivity.class, intent).setup().get();

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(fcm.countDownFloat);
        assertTrue(end.isFinishing() && fcm.fcmFloat.showing);
        assertEquals("青少年模式", ((TextView) fcm.fcmFloat.contentView.findViewById(HttpUtils.getIdResId(game, "tv_title"))).getText());
        // Idles one second at a time, for at most 30 s, until the countdown float returns. It
        // comes back with 900 s left, at 20:45:00, which is 25 s after the start.
        for (int i = 0; i < 30 && fcm.countDownFloat == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(900, ScheduleTimer.getInstance().remainingSeconds);
        assertEquals("今日剩余游戏时长：15分钟", tip());

        // back from the background before the pending tick: still one tick a second
        ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list is swapped for a single cached process so the stop looks like moving to
        // the background. The real list is restored before start brings the app back.
        List<ActivityManager.RunningAppProcessInfo> foreground = new ArrayList<>(am.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo();
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(cached));
        screen.pause().stop();
        shadowOf(am).setProcesses(foreground);
        screen.start();
        // Measured from the count after start, so any extra tick scheduled by the return would
        // take off more than 3.
        long left = ScheduleTimer.getInstance().remainingSeconds;
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(left - 3, ScheduleTimer.getInstance().remainingSeconds);

        // Tapping the teen-mode float opens the mode page and tells it that teen mode is on.
        fcm.fcmFloat.contentView.performClick();
        assertTrue(next(HykbFcmModeActivity.class).getIntent().getBooleanExtra("key_fcm_is_open", false));
    }

    @Test
    public void passwordPagesSetConfirmAndModify() throws Exception {
        // No dates are added to the lists, so Saturday stays a rest day. From 20:30:01 there are
        // 1799 s to 21:00, shown as 29 minutes because the partial minute is dropped.
        clock(Calendar.SATURDAY, 20, 30, 1);
        show(false);
        // Teen mode is off, so the mode page opens, and setting a password is the way in.
        HykbFcmModeActivity mode = next(HykbFcmModeActivity.class);
        click(view(mode, "btn_open_fcm"));
        HykbPasswordActivity set = next(HykbPasswordActivity.class);
        // The set page hands over to a confirm page. A different second entry is refused, and a
        // match opens teen mode.
        enter(set, "1234");
        HykbPasswordActivity confirm = next(HykbPasswordActivity.class);
        enter(confirm, "4321");
        assertRejected(confirm, "与第一次输入密码不一致");
        enter(confirm, "1234");
        assertEquals(List.of("1002 open fcm"), results);
        assertTrue(fcm.isFcmOpen());
        assertEquals("今日剩余游戏时长：29分钟", tip());
        // Opening teen mode finishes the mode, set and confirm pages and starts the new-mode page.
        HykbFcmNewModeActivity newMode = next(HykbFcmNewModeActivity.class);
        assertTrue(mode.isFinishing() && set.isFinishing() && confirm.isFinishing());

        click(view(newMode, "btn_modify_password"));
        HykbPasswordActivity modify = next(HykbPasswordActivity.class);
        // The modify flow first checks the current password, so 2580 is refused because 1234 was
        // set. It then takes the new password and its confirmation, and only the matching pair is
        // saved to preferences.
        enter(modify, "2580");
        assertRejected(modify, "密码输入错误，请重试");
        enter(modify, "1234");
        enter(next(HykbPasswordActivity.class), "5678");
        HykbPasswordActivity confirmNew = next(HykbPasswordActivity.class);
        enter(confirmNew, "8765");
        assertRejected(confirmNew, "与第一次输入密码不一致");
        enter(confirmNew, "5678");
        assertEquals("5678", FcmPreferences.InstanceHolder.instance.getValue(game, "hykb_password", ""));
        assertTrue(modify.isFinishing() && confirmNew.isFinishing());
    }

    @Test
    public void restDaysAreFridayToSundayAndHoursTwentyToTwentyOne() {
        // Null holiday and workday lists leave the weekday rule alone: Friday to Sunday are rest
        // days, checked at noon on each day.
        schedule.setConfig(null, null, "20:00:00", "21:00:00");
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            clock(day, 12, 0, 0);
            boolean weekend = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY;
            assertEquals(weekend, schedule.isRestDay());
        }
        // Probes half a minute either side of each edge of the 20:00–21:00 hours.
        clock(Calendar.MONDAY, 19, 59, 30);
        assertFalse(schedule.isInWorkHours());
        clock(Calendar.MONDAY, 20, 59, 30);
        assertTrue(schedule.isInWorkHours());
        clock(Calendar.MONDAY, 21, 0, 30);
        assertFalse(schedule.isInWorkHours());
    }

    String tip() {
        // Throws if the countdown float is not showing.
        return ((TextView) fcm.countDownFloat.contentView.findViewById(HttpUtils.getIdResId(game, "tv_tip"))).getText().toString();
    }
}
