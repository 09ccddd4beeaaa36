/*
 * Runs a once-per-second tick loop on an Android Handler. Each tick checks the shared WorkSchedule
 * and tells the listener to show a night tip or close the end page. It also restarts on a new day
 * and fires reminders at chosen remaining-second marks. The caller sets listener, calls init, then
 * start; setPaused and stop pause, resume or end the loop. Every callback casts listener to
 * FcmManager, so it must be one.
 */
package app.fcm2;

import android.content.Context;
import android.os.Handler;

import app.util.Logger;
import app.net.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 倒计时
 */
public final class ScheduleTimer {

    /**
     * 通知
     */
    public ScheduleListener listener;

    /**
     * 通知
     */
    public interface ScheduleListener {
    }

    /**
     * 定时 Handler
     */
    public Handler handler;

    /**
     * 上下文
     */
    public Context context;

    /**
     * 是否暂停
     */
    public boolean paused = false;

    /**
     * 持续
     */
    public int duration;

    /**
     * 记时时间
     */
    public int elapsedSeconds = 0;

    /**
     * 距离结束剩余秒数
     */
    public long remainingSeconds = -1;

    /**
     * 提醒时间点（剩余秒数）
     */
    public List<Integer> reminderTimes = new ArrayList();

    /**
     * 当前日期
     */
    public String currentDate;

    /**
     * 是否运行中
     */
    public boolean running = false;

    /**
     * 实例
     */
    public static ScheduleTimer instance;

    /**
     * 获取实例
     */
    public static ScheduleTimer getInstance() {
        if (instance == null) {
            instance = new ScheduleTimer();
        }
        return instance;
    }

    /**
     * 初始化
     */
    public ScheduleTimer() {
        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so that thread needs one and all ticks run on it.
        handler = new Handler();
    }

    /**
     * 初始化
     */
    public void init(Context context, List<Integer> reminderTimes) {
        // Holds the application context rather than the given one. Marks are appended, so a second
        // init keeps the earlier ones.
        this.context = context.getApplicationContext();
        if (reminderTimes != null) {
            this.reminderTimes.addAll(reminderTimes);
        }
    }

    /**
     * 设置暂停
     */
    public void setPaused(boolean paused) {
        // Resyncs the countdown with the clock on both pause and resume, since no ticks ran while
        // paused.
        this.remainingSeconds = WorkSchedule.Holder.instance.secondsUntilEnd();
        this.paused = paused;
        boolean workTime = WorkSchedule.Holder.instance.isInWorkHours();
        if (listener != null && workTime) {
            ((FcmManager) listener).closeFcmEndPage();
        }
        if (!paused) {
            // A tick still pending from before the pause is dropped, so only one chain runs.
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
        }
    }

    /**
     * 停止
     */
    public void stop() {
        this.elapsedSeconds = 0;
        handler.removeCallbacks(tickTask);
        this.running = false;
    }

    /**
     * 任务
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (HttpUtils.isAppInBackground(context)) {
                ((FcmManager) listener).setBack(true);
            }
            // With no positive duration the loop stops and marks itself paused and not running;
            // start or setPaused(false) has to post it again.
            if (duration <= 0) {
                handler.removeCallbacks(this);
                paused = true;
                running = false;
                return;
            }
            /** 作息 */
            boolean workTime = WorkSchedule.Holder.instance.isInWorkHours();
            /** 上下班 */
            boolean restDay = WorkSchedule.Holder.instance.isRestDay();
            if (!workTime || !restDay) {
                if (listener != null) {
                    ((FcmManager) listener).showNightModeTip();
                }
            } else {
                if (listener != null) {
                    ((FcmManager) listener).closeFcmEndPage();
                }
            }
            /** 是否新的一天 */
            String today = WorkSchedule.Holder.instance.today();
            // currentDate is set to today by start, so startFcm fires only when the date changes
            // while the loop runs, and only when a listener exists.
            if (!today.equals(currentDate)) {
                if (listener != null) {
                    Logger.logTrace("m3839", "onNewDay = " + currentDate);
                    currentDate = today;
                    ((FcmManager) listener).startFcm();
                }
            }
            /** 是否等待 */
            if (remainingSeconds != -1) {
                // -1 means no countdown is kept; otherwise the count drops by one each tick before
                // the reminder check.
                remainingSeconds--;
            }
            /** 剩余秒数命中提醒时间点时通知 */
            for (int i = 0; i < reminderTimes.size(); i++) {
                Integer seconds = reminderTimes.get(i);
                // The Integer is unboxed and widened to long. Example: marks [300, 60] and 301
                // left before the tick; it becomes 300, matches the first mark, and
                // showPlayMinutes(300) runs once.
                if (seconds == remainingSeconds) {
                    if (listener != null) {
                        Logger.logTrace("m3839", "倒计时 -->" + remainingSeconds);
                        ((FcmManager) listener).showPlayMinutes(seconds);
                        break;
                    }
                }
            }
            Logger.logTrace("m3839", "currentSecond = " + elapsedSeconds + ",remainingTime = " + remainingSeconds);
            // Pausing ends the loop after this tick, because no next tick is posted.
            if (!paused) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 开始
     */
    public void start(int duration) {
        this.remainingSeconds = WorkSchedule.Holder.instance.secondsUntilEnd();
        this.currentDate = WorkSchedule.Holder.instance.today();
        this.duration = duration;
        // A call while running only refreshes countdown, date and duration; posting again would
        // start a second tick loop.
        if (running) {
            return;
        }
        handler.post(tickTask);
        running = true;
        paused = false;
    }

}
