/*
 * Wraps a TextView and sets its text as a spannable in which each occurrence of each Clickable's
 * text becomes a ClickableSpan calling that item's listener. Link movement is switched on so taps
 * reach the spans.
 */
package cn.m4399.operate.account.onekey.wo;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Sets a text in which given parts are links.
 */
class ClickableTextHelper {
    private final TextView view;

    ClickableTextHelper(TextView view) {
        this.view = view;
    }

    static Clickable clickable(String text, View.OnClickListener listener) {
        return new Clickable(text, listener);
    }

    /**
     * Every place where an item's text stands in the text becomes a link to its listener.
     */
    void setText(CharSequence text, Clickable... items) {
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        for (final Clickable item : items) {
            // Each search restarts after the end of the last match, so overlapping occurrences are
            // skipped: "aa" in "aaa" links only 0 to 2. An empty item text is skipped outright,
            // since indexOf("") would find index 0 again and again and never advance.
            for (int at = plain.indexOf(item.text); at >= 0 && !item.text.isEmpty();
                 at = plain.indexOf(item.text, at + item.text.length())) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        item.listener.onClick(widget);
                    }
                }, at, at + item.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable);
        // Without LinkMovementMethod the spans are drawn but do not respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the tint normally drawn behind a pressed link.
        view.setHighlightColor(Color.TRANSPARENT);
    }

    static class Clickable {
        final String text;
        final View.OnClickListener listener;

        Clickable(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
