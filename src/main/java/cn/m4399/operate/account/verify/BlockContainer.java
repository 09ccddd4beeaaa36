/*
 * Shows a slide captcha: the background image fills the view, and the puzzle block bitmap is drawn
 * over it at a horizontal pixel offset. The offset changes in two ways. setDragOffset clamps it
 * during a drag, and animateBack animates it back to zero with a shared ValueAnimator whose update
 * listener writes the offset and redraws. The view size comes from the explicit layout_width and
 * layout_height attributes read at construction. setBlocks must run before the first draw, because
 * onDraw reads the current captcha's block image.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlockContainer extends ImageView {
    /**
     * One animator is reused across calls. Its update listener is added once in the constructor,
     * and end listeners are replaced on each animateBack.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private final int blockWidth;
    private final int blockHeight;
    private int offset, startOffset;

    private CaptchaImages captcha;

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // Pixel size from layout_width, or -1 when the attribute is missing. All the offset limits
        // below are derived from this value.
        blockWidth = attributes.getDimensionPixelSize(0, -1);
        blockHeight = attributes.getDimensionPixelSize(1, -1);
        attributes.recycle();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    public void setStartOffset(final int startOffset) {
        this.startOffset = startOffset;
    }

    public void animateBack(final AnimationEndListener listener) {
        // Old end listeners are removed before cancel, because cancel fires onAnimationEnd and
        // would otherwise call the previous caller's callback. removeAllListeners leaves the
        // update listener in place.
        animator.removeAllListeners();
        animator.cancel();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onBackAnimationEnd();
                }
            }
        });
        // Runs over 300 ms from wherever the block currently sits back to 0.
        animator.setIntValues(offset, 0);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void setDragOffset(int offset) {
        // The input is clamped to [startOffset, blockWidth - blockWidth/12] and then shifted by
        // startOffset. For example, with blockWidth 300 and startOffset 25: input 10 gives offset
        // 0, and input 290 is clamped to 275, giving offset 250.
        if (offset < startOffset) {
            offset = startOffset;
        } else if (offset > blockWidth - (blockWidth / 12)) {
            offset = blockWidth - (blockWidth / 12);
        }
        this.offset = offset - startOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws at x = offset and y = 0, on top of the background that the ImageView drew in
        // super.onDraw.
        canvas.drawBitmap(captcha.blockImage, offset, 0, null);
    }

    public int getBlockHeight() {
        return blockHeight;
    }

    public int getOffset() {
        return offset;
    }

    public int getBlockWidth() {
        return blockWidth;
    }

    public void setBlocks(CaptchaImages blocks) {
        // Recycles the previous captcha's bitmaps, so no other holder may keep drawing them after
        // this call.
        if (captcha != null) {
            captcha.blockImage.recycle();
            captcha.backgroundImage.recycle();
        }

        setImageBitmap(blocks.backgroundImage);
        captcha = blocks;
        // A new captcha always starts with the block at the left edge.
        offset = 0;
        invalidate();
    }


    public interface AnimationEndListener {
        void onBackAnimationEnd();
    }
}
