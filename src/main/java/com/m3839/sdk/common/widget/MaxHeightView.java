/*
 * Caps a FrameLayout's measured height at 340 dp converted to pixels. The constructor computes the
 * pixel cap once from the display density. onMeasure then rewrites only the height spec before
 * FrameLayout measures its children, and the width spec passes through unchanged.
 */
package com.m3839.sdk.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/**
 * 限制最大高度
 */
public class MaxHeightView extends FrameLayout {

    public float maxHeight = 0;

    public MaxHeightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMaxHeight(context);
    }

    public final void initMaxHeight( Context context) {
        float maxHeightDp = 340.0f;
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 340 × 2.75
        // = 935.0, so 935.5 truncates to 935.
        this.maxHeight = (int) (maxHeightDp * metrics.density + 0.5f);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // The height is clamped to maxHeight; EXACTLY and AT_MOST keep the parent's mode.
        if (hMode == MeasureSpec.EXACTLY) {
            hSize = hSize <= maxHeight ? hSize : (int) maxHeight;
        }
        // With UNSPECIFIED the size is usually 0, so the cap becomes an AT_MOST bound.
        if (hMode == MeasureSpec.UNSPECIFIED) {
            hSize = (int) maxHeight;
            hMode = MeasureSpec.AT_MOST;
        }
        // After the UNSPECIFIED rewrite this branch runs too, but hSize already equals maxHeight,
        // so nothing changes.
        if (hMode == MeasureSpec.AT_MOST) {
            hSize = hSize <= maxHeight ? hSize : (int) maxHeight;
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(hSize, hMode));
    }
}
