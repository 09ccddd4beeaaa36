/*
 * Holds the daily work window and the holiday and workday lists in one eagerly built instance
 * reached through Holder.instance, and answers clock questions against it. setConfig stores the
 * lists and the HH:mm:ss start and end times. isInWorkHours, secondsUntilEnd and isRestDay then
 * read that state and the current system time, and today gives the date as yyyy-MM-dd.
 */
package app.fcm2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class WorkSchedule {

    /**
     * 作息
     */
    public static class Holder {

        /**
         * 作息
         */
        public static final WorkSchedule instance = new WorkSchedule();
    }

    /**
     * 日期格式
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 开始时间
     */
    public String startTime;

    /**
     * 结束时间
     */
    public String endTime;

    /**
     * 放假
     */
    public List<String> holidays = new ArrayList();

    /**
     * 上班
     */
    public List<String> workdays = new ArrayList();

    /**
     * 单例，仅由 Holder 创建
     */
    private WorkSchedule() {

    }

    /**
     * 解析小时
     */
    public int parseHour(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Date res = null;
        try {
            // Parsing HH:mm:ss yields a Date on the epoch day, so getHours gives just the hour,
            // for example 20 for 20:00:00.
            res = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res.getHours();
    }

    /**
     * 设置作息配置信息
     */
    public void setConfig(List<String> holidays, List<String> workdays, String startTime, String endTime) {
        // A null or empty list leaves the previous entries in place, while both times are always
        // replaced, even by null.
        if (holidays != null && holidays.size() > 0) {
            /** 清除 */
            this.holidays.clear();
            /** 添加 */
            this.holidays.addAll(holidays);
        }
        if (workdays != null && workdays.size() > 0) {
            /** 清除 */
            this.workdays.clear();
            /** 添加 */
            this.workdays.addAll(workdays);
        }
        /** 开始时间 */
        this.startTime = startTime;
        /** 结束时间 */
        this.endTime = endTime;
    }

    /**
     * 判断是否作息时间
     */
    public boolean isInWorkHours() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date now = null;
        Date startTime = null;
        Date endTime = null;
        try {
            // Formatting then reparsing now drops the date, so all three Dates fall on the same
            // epoch day and compare by time of day only.
            now = sdf.parse(sdf.format(new Date()));
            startTime = sdf.parse(this.startTime);
            endTime = sdf.parse(this.endTime);
        } catch (Exception e) {
            // Times not set yet or unparsable count as outside the hours.
            e.printStackTrace();
            return false;
        }
        Calendar time = Calendar.getInstance();
        time.setTime(now);
        Calendar start = Calendar.getInstance();
        start.setTime(startTime);
        Calendar end = Calendar.getInstance();
        end.setTime(endTime);
        // Both bounds are exclusive. With 20:00:00 to 21:00:00, 20:30:00 is inside while 20:00:00
        // and 21:00:00 are not. start must be earlier than end for any time to match.
        if (time.after(start) && time.before(end)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 今天的日期
     */
    public String today() {
        return new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(System.currentTimeMillis()));
    }

    /**
     * 距离结束时间秒
     */
    public long secondsUntilEnd() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date now = null;
        Long endTime = 0L;
        Long nowTime = 0L;
        try {
            now = sdf.parse(sdf.format(new Date()));
            // Seconds from now to the end time on the same day: 20:30:00 with end 21:00:00 gives
            // 1800. After the end the result is negative, and a null or unparsable end gives 0.
            endTime = sdf.parse(this.endTime).getTime() / 1000L;
            nowTime = now.getTime() / 1000L;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        return endTime - nowTime;
    }

    /**
     * 判断今天是否休息日
     */
    public boolean isRestDay() {
        int flag = 0;
        // List entries match only as the exact zero-padded yyyy-MM-dd text dateFormat produces.
        String nowDate = dateFormat.format(new Date());
        if (holidays.size() > 0) {
            for (String item : holidays) {
                if (item.equals(nowDate)) {
                    flag = 1;
                    break;
                }
            }
        }
        // Workdays are checked after holidays, so a date in both lists ends with flag 2 and counts
        // as a workday.
        if (workdays.size() > 0) {
            for (String item : workdays) {
                if (item.equals(nowDate)) {
                    flag = 2;
                }
            }
        }
        if (flag == 1) {
            /** 放假 */
            return true;
        } else if (flag == 2) {
            /** 上班 */
            return false;
        } else {
            /** 判断日期：周五、周六、周日 */
            Calendar calendar = Calendar.getInstance();
            // Only the weekday decides here, so Monday to Thursday return false.
            calendar.setTime(new Date());
            boolean restDay = false;
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                restDay = true;
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                restDay = true;
            } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                restDay = true;
            }
            return restDay;
        }
    }

}
