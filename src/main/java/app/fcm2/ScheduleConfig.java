/*
 * Plain holder for a schedule's name, title, tag, level, start and end time texts, and lists of
 * rest and work date strings. Its public fields are read and written directly. getStartTime and
 * getEndTime return 20:00:00 and 21:00:00 whatever the time texts hold.
 */
package app.fcm2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 作息时间配置
 */
public final class ScheduleConfig {

    /**
     * 名称
     */
    public String name;

    /**
     * 标签
     */
    public String tag;

    /**
     * 结束
     */
    public String endTimeText;

    /**
     * 开始
     */
    public String startTimeText;

    /**
     * 等级
     */
    public int level;

    /**
     * 标题
     */
    public String title;

    /**
     * 放假
     */
    public List<String> restDates = new ArrayList();

    /**
     * 上班
     */
    public List<String> workDates = new ArrayList();

    /**
     * 名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 开始时间，固定返回 20:00:00
     */
    public String getStartTime() {
        String time = "20:00:00";
        TextUtils.isEmpty(startTimeText);
        return time;
    }

    /**
     * 结束时间，固定返回 21:00:00
     */
    public String getEndTime() {
        String time = "21:00:00";
        TextUtils.isEmpty(endTimeText);
        return time;
    }

}
