/*
 * Touch handling for TextView links that highlights the touched clickable span and offers each tap
 * to a listener before the span itself. onTouchEvent maps the touch point to a character offset,
 * finds the span there and remembers the span under ACTION_DOWN; ACTION_UP fires a click only if
 * the finger lifts on that same span and no long press was marked. highlight and unhighlight add
 * and remove a background span stored as a view tag, guarded by the highlighting flag, and reset
 * clears all per-gesture state. The state lives on the instance, so it follows one gesture at a
 * time.
 */
package app.text.html;

import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.net.http.HttpUtils;

public class BetterLinkMovementMethod extends LinkMovementMethod {
    public static BetterLinkMovementMethod instance;
    public final RectF lineBounds = new RectF();
    public OnUrlClickListener listener;
    /**
     * Hash of the last TextView seen; when the view changes, auto-link detection is turned off for
     * the new one.
     */
    public int lastViewHash;
    /**
     * Span under the finger at ACTION_DOWN; a click needs the up event on this same span.
     */
    public ClickableSpan pressedSpan;
    public boolean highlighting;
    public LongPressTask pendingLongPress;
    /**
     * While set, the up event fires no click and moves do not update the highlight; reset clears
     * it.
     */
    public boolean longPressTriggered;

    public final void reset(TextView textView) {
        longPressTriggered = false;
        pressedSpan = null;
        // Also cancels any queued long-press task so it does not run after the gesture ends.
        unhighlight(textView);

        if (pendingLongPress != null) {
            textView.removeCallbacks(pendingLongPress);
            pendingLongPress = null;
        }
    }

    public void highlight(TextView textView, ClickableSpan span, Spannable buffer) {
        // The flag keeps a single highlight span on the buffer; touching another span mid-gesture
        // leaves the first highlight in place.
        if (highlighting) return; // already highlighting
        highlighting = true;     // start highlighting

        int spanStart = buffer.getSpanStart(span);
        int spanEnd = buffer.getSpanEnd(span);

        BackgroundColorSpan highlightSpan = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            highlightSpan = new BackgroundColorSpan(textView.getHighlightColor());
        }
        buffer.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Kept as a view tag under an id resource looked up by name, so unhighlight can remove
        // this exact span object later.
        textView.setTag(HttpUtils.getIdResId(textView.getContext(), "bettermovementmethod_highlight_background_span"), highlightSpan);
        Selection.setSelection(buffer, spanStart, spanEnd);
    }

    public void unhighlight(TextView textView) {
        if (!highlighting) return; // not in the highlight state
        highlighting = false;     // end highlight state

        // Reads the view's current text, so it must still be the Spannable the highlight was added
        // to.
        Spannable buffer = (Spannable) textView.getText();
        BackgroundColorSpan highlightSpan = (BackgroundColorSpan) textView.getTag(HttpUtils.getIdResId(textView.getContext(), "bettermovementmethod_highlight_background_span"));
        buffer.removeSpan(highlightSpan);
        Selection.removeSelection(buffer);//移除所有的选定区域

    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        if (lastViewHash != textView.hashCode()) {
            lastViewHash = textView.hashCode();
            // runs once per TextView
            textView.setAutoLinkMask(0);
        }

        ClickableSpan[] spans;
        ClickableSpan touchedSpan;
        boolean isTouchHit;
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Moves from view coordinates to layout coordinates: padding is removed, then scroll
        // added. Example: x 50 with 10 px left padding and 5 px horizontal scroll becomes 45.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // getOffsetForHorizontal snaps to the nearest character even past the text, so the touch
        // is also checked against the line's drawn bounds; a tap in blank space after a short line
        // hits no span.
        lineBounds.left = layout.getLineLeft(line);
        lineBounds.top = layout.getLineTop(line);
        lineBounds.right = lineBounds.left + layout.getLineWidth(line);
        lineBounds.bottom = layout.getLineBottom(line);

        isTouchHit = lineBounds.contains(x, y);
        if (isTouchHit) {
            // A zero-length range returns spans covering that offset; the first one found is used.
            spans = spannable.getSpans(off, off, ClickableSpan.class);
            touchedSpan = null;
            for (Object span : spans) {
                if (span instanceof ClickableSpan) {
                    touchedSpan = (ClickableSpan) span;
                    break;
                }
            }
        } else {
            touchedSpan = null;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN sets the pressed span; later events compare against it.
            pressedSpan = touchedSpan;
        }

        // Each handled event returns true when the gesture started on a span and false otherwise.
        boolean performedSpanClick = pressedSpan != null;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!longPressTriggered) {
                    if (performedSpanClick && touchedSpan == pressedSpan) {
                        // The listener gets the URL first; the span's own onClick runs only when
                        // there is no listener or it returns false.
                        ClickInfo info = ClickInfo.create(textView, pressedSpan);

                        boolean handled = false;

                        if (listener != null) {
                           handled = listener.onUrlClick(textView, info.url);
                        }

                        if (!handled) {
                            info.span.onClick(textView);
                        }
                    }
                }
                // reset runs after every up event, whether or not a click fired.
                reset(textView);
                return performedSpanClick;

            case MotionEvent.ACTION_DOWN:
                if (touchedSpan != null) {
                    highlight(textView, touchedSpan, spannable);
                }
                return performedSpanClick;

            case MotionEvent.ACTION_MOVE:
                // Moving off the pressed span cancels the queued long press but keeps pressedSpan,
                // so returning to it before lifting still clicks.
                if (touchedSpan != pressedSpan) {
                    // finger moved off the pressed span; cancel the pending long press
                    if (pendingLongPress != null) {
                        textView.removeCallbacks(pendingLongPress);
                        pendingLongPress = null;
                    }
                }
                if (!longPressTriggered) {
                    // no long press has occurred, so update the highlight
                    if (touchedSpan != null) {
                        highlight(textView, touchedSpan, spannable);
                    } else {
                        unhighlight(textView);
                    }
                }
                return performedSpanClick;
            case MotionEvent.ACTION_CANCEL:
                this.reset(textView);
                // Cancel reports the event unhandled even when a span was pressed.
                return false;
        }
        return false;
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    public interface OnUrlClickListener {
        boolean onUrlClick(TextView widget, String url);
    }

    protected static final class LongPressTask implements Runnable {

        @Override
        public void run() {

        }
    }

    protected static class ClickInfo {
        public ClickableSpan span;
        public String url;

        public ClickInfo(ClickableSpan span, String url) {
            this.span = span;
            this.url = url;
        }

        /**
         * A URLSpan gives its own URL; any other clickable span gives the text it covers, so a
         * span over "Help" yields "Help".
         */
        public static ClickInfo create(TextView widget, ClickableSpan span) {
            // The view text must be Spanned and still contain the span.
            Spanned sp = (Spanned) widget.getText();
            String url = "";

            if (span instanceof URLSpan) {
                url = ((URLSpan) span).getURL();
            } else {
                url = sp.subSequence(sp.getSpanStart(span), sp.getSpanEnd(span)).toString();
            }
            return new ClickInfo(span, url);
        }
    }
}
