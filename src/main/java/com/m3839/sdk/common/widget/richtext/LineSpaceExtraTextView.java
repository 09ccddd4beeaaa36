/*
 * Extends TextView with setCustomText, which attaches a ScaledLineHeightSpan over the whole text
 * before displaying it.
 */
package com.m3839.sdk.common.widget.richtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import app.text.html.ScaledLineHeightSpan;

/**
 * 使TextView支持行间距
 */
@SuppressLint("AppCompatCustomView")
public class LineSpaceExtraTextView extends TextView {

    public LineSpaceExtraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setCustomText(CharSequence charSequence){
        // A null argument is ignored, so the previously shown text stays.
        if(charSequence == null) return;
        // The span value is the current text size in pixels, truncated to an int, for example 42.5
        // becomes 42. It is read at call time, so a later setTextSize does not update text that is
        // already set.
        int spacingExtra = (int) getTextSize();
        SpannableStringBuilder spannableStringBuilder = null;
        // A SpannableStringBuilder that is passed in is modified in place and the caller's object
        // keeps the span. Any other CharSequence is copied first.
        if(charSequence instanceof SpannableStringBuilder){
            spannableStringBuilder = (SpannableStringBuilder) charSequence;
            spannableStringBuilder.setSpan(new ScaledLineHeightSpan(spacingExtra), 0, charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {
            spannableStringBuilder = new SpannableStringBuilder(charSequence);
            spannableStringBuilder.setSpan(new ScaledLineHeightSpan(spacingExtra), 0, charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannableStringBuilder);
    }
}
