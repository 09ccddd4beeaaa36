package cn.m4399.operate;

import android.content.Context;

/**
 * Keeps the application context given at the start.
 */
public class ContextHolder {
    /**
     * OperateCenter.init sets this. It is null until then, so getContext is only usable after
     * init.
     */
    static Context context;

    public static Context getContext() {
        return context;
    }
}
