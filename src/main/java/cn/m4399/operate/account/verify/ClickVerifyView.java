/*
 * Collects up to four taps on a captcha image and draws each one as a numbered green dot. On the
 * fourth tap, all points are converted from view pixels to a 544x306 reference and sent to the
 * listener in tap order. Further taps are consumed but ignored until clearPoints empties the list
 * and resets numbering to 1.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {

    private final List<ClickPoint> points = new ArrayList<>();
    /**
     * Label for the next tap. It advances only through touch input and is reset to 1 by
     * clearPoints.
     */
    int nextIndex = 1;
    private final Paint paint = new Paint();
    final float density;
    /**
     * Text size uses the sp scale, so the labels follow the user's font scaling. The circle radii
     * use plain dp.
     */
    final float scaledDensity;
    private PointsListener listener;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());
        paint.setTextSize(14 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawPoint(Canvas canvas, int x, int y, int index) {
        paint.setColor(Color.WHITE);
        // A 10 dp white disc under an 8.5 dp green disc leaves a 1.5 dp white ring.
        canvas.drawCircle(x, y, 10 * density, paint);
        paint.setColor(Color.parseColor("#54ba3d"));
        canvas.drawCircle(x, y, 8.5f * density, paint);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Offsetting by half of (ascent + descent) centers the digit vertically on the dot.
        float baseLineY = y - (fm.ascent + fm.descent) / 2;
        canvas.drawText(String.valueOf(index), x, baseLineY, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ClickPoint point : points) {
            drawPoint(canvas, point.x, point.y, point.index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Once four points exist, each further press is swallowed without adding a mark.
            if (points.size() >= 4) {
                return true;
            }
            System.out.println(event.getX() + "," + (int) event.getY());
            int x = (int) event.getX();

            int y = (int) event.getY();
            // Post-increment numbers the taps 1, 2, 3, 4.
            addPoint(x, y, nextIndex++);

            // The points are reported only on the tap that reaches four. If no listener is set at
            // that moment, this selection is never reported.
            if (points.size() == 4 && listener != null) {
                // Convert the points for image-view to the points for bitmap.
                List<Pair<Integer, Integer>> pairs = new ArrayList<>();
                for (ClickPoint point : points) {
                    // For example, in a 272x153 view, a tap at (136, 76) becomes (272, 152).
                    x = point.x * 544 / getWidth();
                    y = point.y * 306 / getHeight();
                    pairs.add(new Pair<Integer, Integer>(x, y));
                }
                listener.onPointsSelected(pairs);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Release calls performClick, which keeps accessibility click handling working for
            // this touch-driven view.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(PointsListener listener) {
        this.listener = listener;
    }

    public void addPoint(int x, int y, int index) {
        // Neither the four-point cap nor nextIndex is checked here, so direct callers control both
        // the count and the labels.
        points.add(new ClickPoint(x, y, index));
        invalidate();
    }

    public void clearPoints() {
        points.clear();
        nextIndex = 1;
        invalidate();
    }

    public interface PointsListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);
    }

    static class ClickPoint {
        int x, y, index;

        ClickPoint(int x, int y, int i) {
            this.x = x;
            this.y = y;
            index = i;
        }
    }
}
