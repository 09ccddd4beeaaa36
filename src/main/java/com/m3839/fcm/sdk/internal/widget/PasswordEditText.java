package com.m3839.fcm.sdk.internal.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A masked field for the 4-digit teen-mode password, typed through DigitKeyboard. The listener
 * hears whether the password is complete when it is set and after every change.
 */
public class PasswordEditText extends EditText {
    public static final int MAX_LENGTH = 4;

    public PasswordFullListener listener;

    public interface PasswordFullListener {
        void onPasswordFull(String text);

        void onPasswordIncomplete(String text);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The length filter also caps text that is pasted or set in code at four characters.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setOnPasswordFullListener(PasswordFullListener listener) {
        this.listener = listener;
        // A shown field reports its state at once, so an empty one starts with confirm disabled;
        // a hidden one (the end page) leaves the page's button as it is.
        if (getVisibility() == VISIBLE) {
            onTextChanged(getText(), 0, 0, length());
        }
    }

    public void appendDigit(String digit) {
        // Digits past the fourth are dropped without notice.
        if (length() < MAX_LENGTH) {
            append(digit);
        }
    }

    public void deleteDigit() {
        if (length() > 0) {
            // Removes only the last character; an empty field is left as it is.
            getText().delete(length() - 1, length());
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Also runs from the superclass constructor, while listener is still null.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listener == null) {
            return;
        }
        // Full only at exactly 4; every shorter length, 0 included, is incomplete.
        if (text.length() == MAX_LENGTH) {
            listener.onPasswordFull(text.toString());
        } else {
            listener.onPasswordIncomplete(text.toString());
        }
    }
}
