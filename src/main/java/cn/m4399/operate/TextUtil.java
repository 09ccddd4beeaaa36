/*
 * True for non-null text longer than zero characters.
 */
package cn.m4399.operate;

import android.text.TextUtils;

public class TextUtil {
    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }
}
