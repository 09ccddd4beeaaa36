/*
 * Keeps one process-wide stack of open activities behind a lazily created singleton and closes
 * them in bulk. Callers push onto the public activities stack. The finish methods then finish
 * activities and drop them from it.
 */
package app.fcm2;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * Activity 栈
 */
public class ActivityStack {

    /**
     * 单例
     */
    public static volatile ActivityStack instance;

    /**
     * 已打开的 Activity
     */
    public Stack<Activity> activities = new Stack<>();

    /**
     * 获取实例
     */
    public static ActivityStack getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance. The second check inside the lock stops two threads that both saw null
        // from each creating one.
        if (ActivityStack.instance == null) {
            synchronized (ActivityStack.class) {
                if (ActivityStack.instance == null) {
                    ActivityStack.instance = new ActivityStack();
                }
            }
        }
        return ActivityStack.instance;
    }

    /**
     * 关闭全部 Activity
     */
    public void finishAll() {
        // Walks bottom to top, skipping activities already finishing, and empties the stack once
        // after the loop rather than removing while iterating.
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * 关闭指定 Activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            if (activities.contains(activity)) {
                activities.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * 关闭除指定类之外的所有 Activity，保留的那个重新入栈
     */
    public void finishExcept(Class<?> cls) {
        // Pops every entry and finishes each whose class is not exactly cls; a subclass does not
        // match. If several match, only the last popped, nearest the bottom, is pushed back
        // unfinished.
        int count = activities.size();
        Activity activity = null;
        try {
            while (true) {
                if (count > 0) {
                    Activity popped = activities.pop();
                    if (!popped.getClass().equals(cls)) {
                        popped.finish();
                    } else {
                        activity = popped;
                    }
                    count--;
                } else {
                    break;
                }
            }
            if (activity != null) {
                activities.add(activity);
            }
        } catch (Exception ignored) {
        }
    }

}
