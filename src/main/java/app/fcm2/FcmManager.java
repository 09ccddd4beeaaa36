/*
 * Runs the single-player teen-mode flow. requestHolidaysAndShow stores the game's settings and
 * loads holiday and workday dates on a pool thread. Back on the UI thread it hands the dates to
 * WorkSchedule, then either starts teen mode or opens the mode page. startFcm registers lifecycle
 * callbacks, saves the open flag, shows either a remaining-time tip or the end page, and starts
 * ScheduleTimer, which calls back into this object as its listener. Two float windows live in
 * fields, the remaining-time tip and the badge, and closing the tip brings up the badge.
 */
package app.fcm2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.m3839.fcm.sdk.internal.ui.HykbContactActivity;
import com.m3839.fcm.sdk.internal.ui.HykbFcmEndActivity;
import com.m3839.fcm.sdk.internal.ui.HykbFcmModeActivity;
import com.m3839.fcm.sdk.internal.ui.HykbFcmNewModeActivity;
import com.m3839.fcm.sdk.internal.ui.HykbNightModeActivity;
import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;
import com.m3839.union.fcm.internal.DialogCallback;

import app.fcm.GameTimeCallback;
import app.config.SdkConfig;
import app.config.api.ApiUrls;
import app.fcm.DialogConfig;
import app.net.http.HttpUtils;
import app.ui.window.FloatWindow;
import app.ui.window.OnCancelListener;
import app.ui.window.OnViewClick;
import app.ui.window.TimeoutRunnable;
import app.util.Logger;
import app.util.StatusCallback;
import app.util.ThreadPool;
import app.util.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 该类用于管理单机防沉迷相关功能
 */
public class FcmManager implements ScheduleTimer.ScheduleListener {

    /**
     * Holds the shared instance, created when the holder class is first used; the lifecycle
     * callbacks and onActivityStarted read state through it rather than through this.
     */
    public static class InstanceHolder {
        public static final FcmManager instance = new FcmManager();
    }

    /**
     * Makes this object the timer's listener, replacing any listener set before. It fills the
     * reminder thresholds in seconds, largest first: 900, 600 and 300. requestHolidaysAndShow
     * passes them to ScheduleTimer.init.
     */
    public FcmManager() {
        ScheduleTimer.getInstance().listener = this;
        remindThresholds.add(900);
        remindThresholds.add(600);
        remindThresholds.add(300);
    }

    /**
     * End-page text used whenever config.tag, copied from the game's tips, is empty.
     */
    private static final String DEFAULT_TIP_TEXT = "根据青少年模式规则，仅周五、周六、周日及法定节假日20:00-21:00可以进入游戏，其余时间无法进入游戏。今日无法继续使用，或由监护人关闭青少年模式后继续使用，合理安排使用时间。";

    /**
     * Set when a stop leaves the whole app in the background or by setBack; the next activity
     * start clears it and may resume the timer.
     */
    public boolean isBack;
    /**
     * Game activity used as context for preferences, float windows and page launches; set by
     * requestHolidaysAndShow and replaced on resume by any activity outside the teen-mode pages.
     */
    public Activity activity;
    public ScheduleConfig config;
    /**
     * Remaining-time tip; null when none is held, in which case showTip builds a new window.
     */
    public FloatWindow countDownFloat;
    /**
     * Teen-mode badge; showFcmFloat reuses it until dismissFcmTip resets it to null.
     */
    public FloatWindow fcmFloat;

    public GameTimeCallback callback;

    /**
     * The game's teen-mode settings: orientation, default password, contact and rule text.
     */
    public DialogConfig dialogConfig;

    /**
     * Seconds before the end of play time at which ScheduleTimer reminds.
     */
    public List<Integer> remindThresholds = new ArrayList<>();

    /**
     * Creates the config on first use so callers never get null. startFcm and showNightModeTip
     * read the field directly, so this must have run first, as requestHolidaysAndShow ensures.
     */
    public final ScheduleConfig getConfig() {
        if (config == null) {
            config = new ScheduleConfig();
        }
        return config;
    }

    /**
     * Casts the game's callback to DialogCallback and forwards the code; with no callback the
     * event is dropped.
     */
    public void notifyEvent(int code, String message) {
        if (callback != null) {
            ((DialogCallback) callback).onResult(code, message);
        }
    }

    /**
     * Registered on the application by startFcm and removed by unregisterCallbacks.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logger.logTrace("m3839", "onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.logTrace("m3839", "onActivityStarted");
            // Acts only on the first start after a background stop; the timer stays paused when
            // isDailyLimitSaved finds the flag stored under today's date.
            if (isBack) {
                if (!InstanceHolder.instance.isDailyLimitSaved())
                    ScheduleTimer.getInstance().setPaused(false);
                isBack = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.logTrace("m3839", "onActivityResumed");
            // Teen-mode pages and the already-current activity leave the stored activity
            // unchanged, so windows and launches keep using the game's own activity.
            if (HykbContactActivity.class.equals(activity.getClass())
                    || HykbFcmModeActivity.class.equals(activity.getClass())
                    || HykbNightModeActivity.class.equals(activity.getClass())
                    || HykbFcmEndActivity.class.equals(activity.getClass())
                    || HykbPasswordActivity.class.equals(activity.getClass())
                    || HykbFcmNewModeActivity.class.equals(activity.getClass())
                    || InstanceHolder.instance.activity.equals(activity)
            ) {
                Logger.logTrace("m3839", "onActivityResumed2");
            } else {
                InstanceHolder.instance.activity = activity;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.logTrace("m3839", "onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.logTrace("m3839", "onActivityStopped");
            // Pauses only when the whole app is in the background, not on a switch between its own
            // activities.
            if (HttpUtils.isAppInBackground(activity)) {
                isBack = true;
                ScheduleTimer.getInstance().setPaused(true);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Logger.logTrace("m3839", "onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.logTrace("m3839", "onActivityDestroyed");
        }
    };

    /**
     * Same effect as a background stop: marks the app as backgrounded and pauses the timer until
     * the next activity start.
     */
    public void setBack(boolean back) {
        Logger.logTrace("m3839", "isBack = " + back);
        this.isBack = back;
        ScheduleTimer.getInstance().setPaused(true);
    }

    public String getConfigString() {
        return getConfig().name;
    }

    /**
     * True when the open flag was saved under a key prefixed with today's date from WorkSchedule.
     */
    public boolean isDailyLimitSaved() {
        String today = WorkSchedule.Holder.instance.today();
        return FcmPreferences.InstanceHolder.instance.isFcmOpenFor(activity, today);
    }

    /**
     * Global open flag, false if it was never saved.
     */
    public boolean isFcmOpen() {
        return FcmPreferences.InstanceHolder.instance.isFcmOpen(activity, false);
    }

    public int getPlayStartHour() {
        WorkSchedule schedule = WorkSchedule.Holder.instance;
        // 始终使用默认开始时间
        TextUtils.isEmpty(getConfig().startTimeText);
        return schedule.parseHour("20:00:00");
    }

    public int getPlayEndHour() {
        WorkSchedule schedule = WorkSchedule.Holder.instance;
        // 始终使用默认结束时间
        TextUtils.isEmpty(getConfig().endTimeText);
        return schedule.parseHour("21:00:00");
    }

    /**
     * Does nothing when no tip is held; clearing the field makes the next showTip build a fresh
     * window.
     */
    public void dismissCountDown() {
        if (countDownFloat != null) {
            countDownFloat.dismiss();
            countDownFloat = null;
        }
    }

    /**
     * Takes down the remaining-time tip and the teen-mode badge.
     */
    public void stopFcm() {
        dismissCountDown();
        dismissFcmTip();
    }

    /**
     * Keeps the game's settings, fetches the holiday and make-up workday lists into WorkSchedule
     * (a failed fetch leaves them empty, so the Friday to Sunday rule applies), then starts teen
     * mode when it is on, or opens the teen-mode page to switch it on.
     */
    public void requestHolidaysAndShow(final Activity activity, DialogConfig dialogConfig, GameTimeCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.dialogConfig = dialogConfig;
        FcmPreferences.InstanceHolder.instance.saveOrientation(activity, dialogConfig.orientation);
        // An empty password leaves any stored one untouched.
        if (!TextUtils.isEmpty(dialogConfig.password)) {
            FcmPreferences.InstanceHolder.instance.putValue(activity, "hykb_default_password", dialogConfig.password);
        }
        // The game's tips become the end-page text, and the fetched dates are added to this same
        // config's lists.
        final ScheduleConfig schedule = getConfig();
        schedule.tag = dialogConfig.tips;
        // The timer is initialised with the thresholds before the fetch, but only startFcm starts
        // it.
        ScheduleTimer.getInstance().init(activity, remindThresholds);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = HttpUtils.openConnection(ApiUrls.buildUrl("game/holidays") + "?gameId=" + SdkConfig.gameId);
                    HttpUtils.readResponse(connection, new StatusCallback() {
                        @Override
                        public void onMessage(String body) {
                            JSONObject data;
                            try {
                                // A body that is not JSON is reported through onResult and adds
                                // nothing; a missing data object or array also adds nothing.
                                data = new JSONObject(body).optJSONObject("data");
                            } catch (JSONException e) {
                                onResult(-1, e.getMessage());
                                return;
                            }
                            JSONArray holidays = data == null ? null : data.optJSONArray("holidays");
                            JSONArray workdays = data == null ? null : data.optJSONArray("workdays");
                            // Dates are added as strings, in response order.
                            for (int i = 0; holidays != null && i < holidays.length(); i++) {
                                schedule.restDates.add(holidays.optString(i));
                            }
                            for (int i = 0; workdays != null && i < workdays.length(); i++) {
                                schedule.workDates.add(workdays.optString(i));
                            }
                        }

                        @Override
                        public void onResult(int code, String message) {
                            Logger.logError("m3839", "holidays: " + code + " " + message);
                        }
                    });
                } catch (Exception e) {
                    Logger.logError("m3839", "holidays: " + e);
                } finally {
                    HttpUtils.closeConnection(connection);
                }
                // Runs after the fetch whatever its outcome, and switches to the main thread for
                // WorkSchedule, windows and activity launches.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WorkSchedule.Holder.instance.setConfig(schedule.restDates, schedule.workDates,
                                schedule.getStartTime(), schedule.getEndTime());
                        // The saved open flag decides: on starts the flow directly, off opens the
                        // mode page with key_fcm_is_open false.
                        if (isFcmOpen()) {
                            startFcm();
                        } else {
                            activity.startActivity(new Intent(activity, HykbFcmModeActivity.class).putExtra("key_fcm_is_open", false));
                        }
                    }
                });
            }
        });
    }

    public void dismissFcmTip() {
        if (fcmFloat != null) {
            fcmFloat.dismiss();
            fcmFloat = null;
        }
    }

    /**
     * Finishes only the first end page found in the activity stack, then asks for the badge;
     * showFcmFloat itself checks mode and hours.
     */
    public void closeFcmEndPage() {
        Activity fcmEndActivity = null;
        // 遍历所有 Activity，关闭其中的目标类型 Activity
        ActivityStack activityStack = ActivityStack.getInstance();
        if (activityStack.activities != null) {
            for (Activity activity : activityStack.activities) {
                if (activity.getClass().equals(HykbFcmEndActivity.class)) {
                    fcmEndActivity = activity;
                    activityStack.finishActivity(fcmEndActivity);
                    break;
                }
            }
        }

        showFcmFloat();
    }

    /**
     * Returns at once while an end page is open, so repeated calls open at most one. Otherwise,
     * after 200 ms on the main handler, it clears both windows and opens the end page with the
     * configured or default text.
     */
    public void showNightModeTip() {
        Logger.logTrace("m3839", "onNightMode ");
        Activity onEndActivity = null;
        // 遍历所有 Activity，直到找到目标 Activity 类型
        Stack<Activity> activityStack = ActivityStack.getInstance().activities;
        if (activityStack != null) {
            for (Activity activity : activityStack) {
                if (activity.getClass().equals(HykbFcmEndActivity.class)) {
                    onEndActivity = activity;
                    break; // 找到后跳出循环
                }
            }
        }
        if (onEndActivity != null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (countDownFloat != null) {
                    countDownFloat.dismiss();
                    countDownFloat = null;
                }
                dismissFcmTip();
                String text = TextUtils.isEmpty(config.tag) ? DEFAULT_TIP_TEXT : config.tag;
                HykbFcmEndActivity.start(activity, "continue_fcm", "青少年模式提醒", text,
                        "立即关闭", "");
            }
        };
        // 延迟执行任务
        ThreadUtil.MAIN_HANDLER.postDelayed(runnable, 200);
    }

    /**
     * Chooses the unit from the seconds left. Over an hour it shows whole hours or one decimal;
     * otherwise it shows whole minutes, at least 1. For example, 7200 gives 2 hours, exactly 3600
     * gives 60 minutes, 150 gives 2 minutes and 45 gives 1 minute.
     */
    public void showRemainingTime() {
        long remaining = WorkSchedule.Holder.instance.secondsUntilEnd();
        if (remaining > 3600) {
            if (remaining % 3600 == 0) {
                showTip(String.format("今日剩余游戏时长：%s小时", remaining / 3600));
            } else {
                // One decimal rounded half up; for example, 5400 s is 1.5 hours and 4000 s is
                // 1.111, shown as 1.1.
                DecimalFormat df = new DecimalFormat("#.0");
                df.setRoundingMode(RoundingMode.HALF_UP);
                showTip(String.format("今日剩余游戏时长：%s小时", df.format(remaining * 1.0f / 3600f)));
            }
        } else {
            int min = remaining >= 60 ? (int) (remaining / 60) : 1;
            showTip(String.format("今日剩余游戏时长：%s分钟", min));
        }
    }

    /**
     * Shows only while teen mode is on and the time is within play hours. A held tip window is
     * reused with new text; otherwise a new window with duration 3000 is built and stored.
     */
    public void showTip(String text) {
        boolean canPlay = WorkSchedule.Holder.instance.isInWorkHours();
        if (isFcmOpen() && canPlay) {
            if (countDownFloat != null) {
                countDownFloat.setText(HttpUtils.getIdResId(activity, "tv_tip"), text);
                // The reused window gets a fresh dismiss listener that forgets the tip and brings
                // up the badge.
                countDownFloat.dismissListener = new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        Logger.logTrace("m3838", "自动关闭悬浮球");
                        countDownFloat = null;
                        showFcmFloat();
                    }
                };
                countDownFloat.show();
                return;
            }
            final int duration = 3000;
            // 设置时长
            FloatWindow floatWindow = new FloatWindow(activity);
            floatWindow.duration = duration;
            if (floatWindow.showing && duration != 0) {
                FloatWindow.handler.removeCallbacksAndMessages(floatWindow);
                floatWindow.postDelayed(new TimeoutRunnable(floatWindow, floatWindow.dismissListener), floatWindow.duration);
            }
            //取消监听
            floatWindow.dismissListener = new OnCancelListener() {
                @Override
                public void onCancel() {
                    Logger.logTrace("m3838", "自动关闭悬浮球");
                    countDownFloat = null;
                    showFcmFloat();
                }
            };
            floatWindow.setContentView(HttpUtils.getLayoutResId(activity, "hykb_float_count_down"));
            // 横向偏移半个屏幕宽度
            Context context = activity;
            int width;
            // Display.getSize is used from API 13 on; older devices fall back to the display
            // metrics width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point point = new Point();
                defaultDisplay.getSize(point);
                width = point.x;
            } else {
                width = context.getResources().getDisplayMetrics().widthPixels;
            }
            floatWindow.layoutParams.x = -width / 2;
            if (floatWindow.showing) {
                floatWindow.update();
            }
            // 纵向偏移四分之一屏幕高度
            floatWindow.layoutParams.y = -HttpUtils.getScreenHeight(activity) / 4;
            if (floatWindow.showing) {
                floatWindow.update();
            }
            floatWindow.setText(HttpUtils.getIdResId(activity, "tv_tip"), text);
            floatWindow.setOnClick(HttpUtils.getIdResId(activity, "iv_close"), new OnViewClick() {
                @Override
                public void onViewClick(FloatWindow floatWindow, View v) {
                    floatWindow.dismiss();
                    countDownFloat = null;
                    showFcmFloat();
                }
            });
            floatWindow.show();
            // Stored only after show, so a non-null field means a tip was built and shown.
            countDownFloat = floatWindow;
        }
    }

    /**
     * Runs only while teen mode is on and within play hours. It refreshes a showing badge,
     * re-shows a held one, or builds a new one. Clicking the new badge opens the mode page with
     * key_fcm_is_open true.
     */
    public void showFcmFloat() {
        boolean canPlay = WorkSchedule.Holder.instance.isInWorkHours();
        if (isFcmOpen() && canPlay) {
            if (fcmFloat != null && fcmFloat.showing) {
                fcmFloat.update();
                Logger.logInfo("showTipFloat", "++++++++++++update = ");
            } else {
                if (fcmFloat != null) {
                    fcmFloat.setText(HttpUtils.getIdResId(activity, "tv_title"), "青少年模式");
                    fcmFloat.show();
                    Logger.logInfo("showTipFloat", "++++++++++++show = ");
                } else {
                    FloatWindow floatWindow = new FloatWindow(activity);
                    // Minus the screen height plus 18 dp; for example, a 2000 px screen at density
                    // 3 gives about -2000 + 54 = -1946.
                    int dy = -HttpUtils.getScreenHeight(activity) + HttpUtils.dp2px(activity, 18.0f);
                    //showing 为true时会更新界面
                    floatWindow.layoutParams.y = dy;
                    if (floatWindow.showing) {
                        floatWindow.update();
                    }
                    floatWindow.setContentView(HttpUtils.getLayoutResId(activity, "hykb_float_fcm"));
                    floatWindow.setText(HttpUtils.getIdResId(activity, "tv_title"), "青少年模式");
                    floatWindow.setOnClick(HttpUtils.getIdResId(activity, "ll_fcm"), new OnViewClick() {
                        @Override
                        public void onViewClick(FloatWindow floatWindow, View v) {
                            Intent intent = new Intent(activity, HykbFcmModeActivity.class);
                            intent.putExtra("key_fcm_is_open", true);
                            activity.startActivity(intent);
                        }
                    });
                    floatWindow.show();
                    fcmFloat = floatWindow;
                }
            }
        } else {
            Logger.logInfo("showTipFloat", "canPlay = " + canPlay + "; hadFcmOpen = " + isFcmOpen());
        }
    }

    public void startFcm() {
        if (activity != null) {
            activity
                    .getApplication()
                    .registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // The open flag is saved first, as showTip shows the tip only while teen mode is on.
        FcmPreferences.InstanceHolder.instance.saveFcmOpen(activity, true);
        // The countdown is shown only on a rest day inside the hours; otherwise the end page opens
        // immediately.
        boolean restDay = WorkSchedule.Holder.instance.isRestDay();
        if (WorkSchedule.Holder.instance.isInWorkHours() && restDay) {
            long remaining = WorkSchedule.Holder.instance.secondsUntilEnd();
            // Under a minute still shows 1; for example, 125 s shows 2 minutes.
            int min = remaining < 60 ? 1 : (int) (remaining / 60);
            showTip(String.format("今日剩余游戏时长：%s分钟", min));
        } else {
            String text = TextUtils.isEmpty(config.tag) ? DEFAULT_TIP_TEXT : config.tag;
            HykbFcmEndActivity.start(activity, "continue_fcm",
                    "青少年模式提醒", text,
                    "立即关闭", "");
        }
        // Starts the schedule timer with 30 as its argument and reports event 1002.
        ScheduleTimer.getInstance().start(30);
        notifyEvent(1002, "open fcm");
    }

    /**
     * Takes seconds and shows whole minutes; integer division drops the rest, so 119 shows 1 and
     * 59 shows 0.
     */
    public void showPlayMinutes(Integer second) {
        showTip(String.format("今日剩余游戏时长：%s分钟", second / 60L));
    }

    /**
     * Removes the callbacks that startFcm registered through the held activity's application; does
     * nothing without one.
     */
    public final void unregisterCallbacks() {
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
