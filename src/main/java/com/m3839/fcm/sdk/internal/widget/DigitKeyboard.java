/*
 * Builds a numeric keypad from a fixed list of labels, three per row, and routes every key, tapped
 * or typed, through onKey to one listener. A tapped key's label is its identity, so the delete and
 * hide labels double as commands, and a hardware digit becomes the same string as the on-screen
 * key.
 */
package com.m3839.fcm.sdk.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Keys 0-9, "完成" (hide) and "删除" (delete) for the password pages; a hardware keyboard's digit
 * and delete keys do the same through handleKeyEvent.
 */
public class DigitKeyboard extends LinearLayout {
    public static final String KEY_HIDE = "完成";
    public static final String KEY_DELETE = "删除";
    /**
     * Twelve keys in grid order, giving the rows "1 2 3", "4 5 6", "7 8 9" and "完成 0 删除".
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", KEY_HIDE, "0", KEY_DELETE};

    public DigitKeyboardClickListener listener;

    public interface DigitKeyboardClickListener {
        void onDigitInput(String digit);

        void onDigitDelete();

        void hideKeyboardLayout();
    }

    public DigitKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 12 dp converted to pixels, for example 24 at density 2.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // Indexes 0, 3, 6 and 9 open a new row; index 0 always does, so row is set before it
            // is used.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            TextView key = new TextView(context);
            key.setText(KEYS[i]);
            key.setGravity(Gravity.CENTER);
            key.setPadding(0, padding, 0, padding);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(((TextView) v).getText().toString());
                }
            });
            // Zero width with weight 1 gives each key a third of the row.
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnDigitKeyboardClickListener(DigitKeyboardClickListener listener) {
        this.listener = listener;
    }

    void onKey(String key) {
        if (listener == null) {
            // With no listener, every key is ignored.
            return;
        }
        if (KEY_DELETE.equals(key)) {
            listener.onDigitDelete();
        } else if (KEY_HIDE.equals(key)) {
            listener.hideKeyboardLayout();
        } else {
            listener.onDigitInput(key);
        }
    }

    /**
     * Digit and delete keys of a hardware keyboard; false for every other key, Back included.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // KEYCODE_7 minus KEYCODE_0 gives "7", the same string the on-screen key sends.
            onKey(String.valueOf(code - KeyEvent.KEYCODE_0));
            return true;
        }
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            onKey(String.valueOf(code - KeyEvent.KEYCODE_NUMPAD_0));
            return true;
        }
        // Backspace maps to the delete key.
        if (code == KeyEvent.KEYCODE_DEL) {
            onKey(KEY_DELETE);
            return true;
        }
        return false;
    }
}
