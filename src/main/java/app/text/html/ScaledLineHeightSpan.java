/*
 * Scales the descent by the requested height over the font's ascent-to-descent height, then sets
 * the ascent exactly that height above the new descent; metrics with zero or negative height are
 * left unchanged.
 */
package app.text.html;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * LineHeightSpan that scales the font metrics so that each line gets the given height.
 */
public class ScaledLineHeightSpan implements LineHeightSpan
{
    public final int lineHeight;

    public ScaledLineHeightSpan(int lineHeight)
    {
        this.lineHeight = lineHeight;
    }

    @Override
    public void chooseHeight(CharSequence text, int start,
                             int end, int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm)
    {
        int currentLineHeight = fm.descent - fm.ascent;

        if (currentLineHeight <= 0) return;

        float requestedLineHeight = this.lineHeight * 1.0f;
        float ratio = requestedLineHeight / currentLineHeight;//新的行高/原来主体内容的行高
        
        // Example: ascent -30, descent 10 and lineHeight 60 give ratio 1.5, descent 15 and ascent
        // -45.
        int newDescent = Math.round(fm.descent * ratio);
        fm.descent = newDescent;
        fm.ascent = newDescent - this.lineHeight;
    }
}
