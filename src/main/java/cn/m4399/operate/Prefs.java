/*
 * Stores string settings in one private shared-preferences file, opened from the held context on
 * every call; apply() writes to disk in the background.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences("m4399_operate", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
