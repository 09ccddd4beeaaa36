/*
 * Draws a slider: a round-ended track, green up to the thumb and grey after it, a centered hint
 * text, and a thumb bitmap with a blurred shadow. Progress is stored internally in pixels. Callers
 * work in units that setMax converts through unitsPerPixel, and listener callbacks report units. A
 * touch that starts on the thumb begins a drag, moves update the progress, and release ends the
 * seek. The animator moves the thumb in the failure state and returns the bar to idle when it
 * ends. The state field picks both the active color and which thumb bitmap is drawn.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ResourceHelper;

/**
 * Adjust the progress on the axis, similar to the seekbar.
 */
public class BlockSeekBar extends View {

    /**
     * Black paint with a SOLID blur, used to draw the alpha mask of the thumb as its shadow.
     */
    private final Paint shadowPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final int trackColor;
    private final int activeColor;
    private final int errorColor;
    private final int textColor;
    /**
     * Alpha-only copy of the idle thumb. It gives the shadow the thumb's shape even when the
     * pressed or failed bitmap is drawn.
     */
    private final Bitmap shadowBitmap;
    private SeekListener listener;
    // Current progress.
    private int progress = 0;
    /**
     * After the constructor this is the layout width minus the padding on both sides. It is the
     * drawing width in the translated canvas.
     */
    private int trackWidth;
    private boolean touchable = true;
    // Status.
    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;
    private static final int STATE_FAILED = 2;
    /**
     * STATE_PRESSED is set while a drag is in progress, and STATE_FAILED only while the animator
     * runs.
     */
    private int state = STATE_IDLE;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    // Size for image and circle.
    private final int layoutHeight;
    /**
     * Radius of the end-cap circles. The track stroke is twice this value, so the lines are
     * exactly as thick as the caps.
     */
    private final int thumbRadius;
    /**
     * Half the thumb bitmap's side. A thumb whose left edge is at x has its center at x +
     * thumbInset.
     */
    private final int thumbInset;
    private final int padding;
    // Progress units per pixel.
    private float unitsPerPixel = 1;
    private boolean dragging = false;
    private final String tipText;
    // Default, pressed and fail thumb bitmaps.
    private final Bitmap stopBitmap;
    private final Bitmap startBitmap;
    private final Bitmap failBitmap;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        // Padding is 3 dp, converted to pixels. It also serves as the shadow blur radius.
        padding = (int) (density * 3);

        // Read the layout width and height.
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // BlockSeekBar's screen size.
        trackWidth = attributes.getDimensionPixelSize(0, -1);
        // Must be an explicit dimension. The thumb size and the pixel range used by setMax both
        // derive from it.
        layoutHeight = attributes.getDimensionPixelSize(1, -1);
        attributes.recycle();

        // Init colors.
        activeColor = Color.parseColor("#54ba3d");
        errorColor = Color.parseColor("#ff6868");
        trackColor = Color.parseColor("#dddddd");
        textColor = Color.parseColor("#999999");

        thumbRadius = (int) (9 * density);
        tipText = context.getString(ResourceHelper.stringId("m4399_ope_verify_seek_tip"));

        Drawable defaultDrawable = ContextCompat.getDrawable(context,
                ResourceHelper.drawableId("m4399_ope_block_captcha_bar_stop"));
        Drawable pressDrawable = ContextCompat.getDrawable(context,
                ResourceHelper.drawableId("m4399_ope_block_captcha_bar_start"));
        Drawable failDrawable = ContextCompat.getDrawable(context,
                ResourceHelper.drawableId("m4399_ope_block_captcha_bar_fail"));

        // Setup thumb parameters.
        thumbInset = layoutHeight / 2 - padding;
        // The thumb fills the height minus the padding above and below. For example, at density 2
        // with layoutHeight 80: padding 6, thumbInset 34, thumbSize 68.
        final int thumbSize = thumbInset * 2;

        stopBitmap = drawToBitmap(defaultDrawable, thumbSize, thumbSize);
        // A missing pressed or failed drawable falls back to sharing the idle bitmap.
        if (pressDrawable == null) {
            startBitmap = stopBitmap;
        } else {
            startBitmap = drawToBitmap(pressDrawable, thumbSize, thumbSize);
        }
        if (failDrawable == null) {
            failBitmap = stopBitmap;
        } else {
            failBitmap = drawToBitmap(failDrawable, thumbSize, thumbSize);
        }
        // extractAlpha keeps only the alpha channel. shadowPaint's black color and blur are
        // applied to it when it is drawn.
        shadowBitmap = stopBitmap.extractAlpha();

        // The horizontal axis for bar.
        trackWidth -= padding * 2;
        // Text size is 1.5 times the cap radius, so the hint stays in proportion to the track
        // thickness.
        paint.setStrokeWidth(thumbRadius * 2);
        paint.setTextSize((float) (thumbRadius * 1.5));
        paint.setTextAlign(Paint.Align.CENTER);
        // Blurring by the padding width keeps the shadow within the margin around the thumb.
        shadowPaint.setMaskFilter(new BlurMaskFilter(padding, BlurMaskFilter.Blur.SOLID));
        shadowPaint.setColor(Color.BLACK);

        // Without this, BlurMaskFilter can't render.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Animates the progress to a target value.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every animation frame shows the error color and the fail thumb. A touch that
                // sets another state mid-animation is overridden on the next frame.
                state = STATE_FAILED;
                progress = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also triggers this, so animateProgress and jumpToProgress leave the bar
                // idle before any restart.
                state = STATE_IDLE;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_FAILED;
            }
        });
        animator.setDuration(300);
    }

    private static Bitmap drawToBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setMax(int maxProgress) {
        // Units per pixel are spread over trackWidth - layoutHeight pixels. For example, a 300 px
        // layout with padding 6 gives trackWidth 288; with layoutHeight 80 that is 208 px, so max
        // 275 gives about 1.32 units per pixel.
        unitsPerPixel = (float) maxProgress / (trackWidth - layoutHeight);
    }

    public void setProgress(int adjustedProgress) {
        // Converts units to pixels with truncation. With 1.32 units per pixel, 20 units becomes 15
        // px.
        this.progress = (int) (adjustedProgress / unitsPerPixel);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cY = getHeight() / 2;
        canvas.save();
        // Everything below is drawn in padded coordinates. Touch handling therefore adds padding
        // back when comparing raw event x.
        canvas.translate(padding, 0);

        // Active and track.
        paint.setColor(state == STATE_FAILED ? errorColor : activeColor);
        // The left cap and the active segment run from the first thumb center to the current thumb
        // center at progress + thumbInset.
        canvas.drawCircle(thumbInset, cY, thumbRadius, paint);
        canvas.drawLine(thumbInset, cY, progress + thumbInset, cY, paint);
        paint.setColor(trackColor);
        canvas.drawLine(progress + thumbInset,
                cY, trackWidth - thumbInset, cY, paint);
        // The right cap sits at the last thumb center, trackWidth - thumbInset.
        canvas.drawCircle(trackWidth - thumbInset, cY, thumbRadius, paint);

        // Draw text.
        paint.setColor(textColor);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // Subtracting half of (top + bottom) from the view's middle puts the text's visual center
        // on the track's center line.
        int baseLineY = (int) ((getHeight() >> 1) - top / 2 - bottom / 2);
        canvas.drawText(tipText, trackWidth >> 1, baseLineY, paint);

        // Draw bitmap with shadow.
        Bitmap blockMaskFilterBitmap = state == STATE_PRESSED ? startBitmap :
                state == STATE_FAILED ? failBitmap : stopBitmap;
        // The thumb's left edge is placed at progress, so its center lands where the active
        // segment ends.
        canvas.drawBitmap(shadowBitmap, progress, cY - thumbInset, shadowPaint);
        canvas.drawBitmap(blockMaskFilterBitmap, progress, cY - thumbInset, null);

        canvas.restore();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the whole gesture unconsumed while input is disabled.
        if (!touchable) {
            return false;
        }

        // These are raw view coordinates, without the canvas translation used in onDraw.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int width = getWidth();
        int centralTop = getHeight() / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only if the press falls strictly inside the thumb's square, offset
                // by padding. A press elsewhere is consumed but does not move the thumb.
                if (x > progress + padding && x < progress + thumbInset * 2 + padding
                        && y > centralTop - thumbInset && y < centralTop + thumbInset) {
                    dragging = true;
                    state = STATE_PRESSED;
                    if (listener != null) {
                        listener.onSeekStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the reachable range are ignored rather than clamped, so progress
                // stays within 0 to width - 2*thumbInset - 2*padding. The thumb keeps its last
                // in-range position.
                if (dragging && x >= padding + thumbInset
                        && x <= width - thumbInset - padding) {
                    progress = x - thumbInset - padding;
                    if (listener != null) {
                        // Reports truncated units. At 1.32 units per pixel, 100 px is reported as
                        // 132.
                        listener.onProgressChanged((int) (progress * unitsPerPixel));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            // Up and cancel are handled the same way. onSeekEnd fires only for a drag that began
            // on the thumb, but the state resets and performClick runs on every release.
            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) {
                    listener.onSeekEnd();
                }
                dragging = false;
                state = STATE_IDLE;
                performClick();
        }
        // Returning true after a DOWN keeps MOVE and UP events coming to this view.
        return true;
    }

    public void animateProgress(int adjustedProgress) {
        // Cancel runs first so a running animation stops. Its end callback resets the state to
        // idle, and the new start sets it to failed again.
        animator.cancel();
        // Starts from the current pixel progress and ends where setProgress would put it.
        animator.setIntValues(progress, (int) (adjustedProgress / unitsPerPixel));
        animator.start();
    }

    /**
     * Moves instantly and leaves the bar idle, because cancel's end callback resets the state.
     */
    public void jumpToProgress(int adjustedProgress) {
        animator.cancel();
        setProgress(adjustedProgress);
    }

    /**
     * While false, onTouchEvent returns immediately and all drags are blocked.
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    public interface SeekListener {
        void onSeekEnd();

        void onProgressChanged(int progress);

        void onSeekStart();
    }
}
