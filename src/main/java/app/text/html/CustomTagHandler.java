/*
 * Html.TagHandler for two custom tags, customspan and ajump, which become colour and click spans.
 * Each opening tag leaves a zero-length marker span at the current end of the output; the matching
 * closing tag takes the latest marker of its kind, removes it and spans the text between the
 * marker and the current end. customspan reads a color entry from its style attribute as rgb(),
 * rgba() or a seven-character hex string; ajump keeps its href in a JumpLink that becomes a
 * CustomUrlSpan. tagStack records the output length at every opening tag and is popped at every
 * close.
 */
package app.text.html;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

import app.net.http.HttpUtils;

public class CustomTagHandler implements Html.TagHandler {
    /**
     * Pushed on each opening tag, including tags this handler does not style, and popped on each
     * close.
     */
    public Stack<Integer> tagStack = new Stack<>();

    public static void clearState(CustomTagHandler handler) {
    }

    @Override
    public void handleTag(boolean opening, String parsedTag, Editable output, XMLReader xmlReader) {
        if (opening) {
            switch (parsedTag.toLowerCase()) {
                case "customspan":
                    String style = HttpUtils.getTagAttribute(xmlReader, "style");
                    // Ensures each customspan opening leaves at least one marker for its close tag
                    // to take.
                    boolean marked = false;
                    if (!TextUtils.isEmpty(style)) {
                        int endIndex = output.length();
                        // Entries are split on ';', then each on ':' into key and value; "color:
                        // #ff0000" gives key color and value #ff0000.
                        String[] split = style.split(";");
                        for (String s : split) {
                            // An empty entry, as between two consecutive ';', ends the scan;
                            // trailing empty entries are already dropped by split.
                            if (TextUtils.isEmpty(s)) {
                                break;
                            }
                            String[] pair = s.trim().split(":");
                            String key = pair[0].trim();
                            if ("color".equals(key)) {
                                // Spaces are removed and case lowered, so "RGB(255, 0, 0)" becomes
                                // "rgb(255,0,0)".
                                String color = pair[1].trim().replaceAll(" ", "").toLowerCase();
                                int colorInt = 0;
                                if (color.startsWith("rgb") || color.startsWith("rgba")) {
                                    int start = color.indexOf("(");
                                    int end = color.indexOf(")");
                                    // The substring keeps the '(' and drops the ')', and the next
                                    // lines strip the '(', so "rgb(255,0,0)" yields "255,0,0".
                                    String substring = color.substring(start, end);
                                    substring = substring.replaceAll(" ", "");
                                    substring = substring.replaceAll("\\(", "");
                                    String[] components = substring.split(",");
                                    // Three parts mean opaque rgb; otherwise the fourth part is
                                    // the alpha, a fraction from 0 to 1 or an integer up to 255.
                                    if (components.length == 3) {
                                        int red = Integer.parseInt(components[0]);
                                        int green = Integer.parseInt(components[1]);
                                        int blue = Integer.parseInt(components[2]);
                                        colorInt = Color.argb(255, red, green, blue);
                                    } else {
                                        float a = Float.parseFloat(components[3]);
                                        // Example: alpha 0.5 gives round(127.5) = 128, 200 is used
                                        // as is, and exactly 1 counts as a fraction and gives 255.
                                        int alpha = a > 1 ? (int) a : Math.round(a * 255);
                                        int red = Integer.parseInt(components[0]);
                                        int green = Integer.parseInt(components[1]);
                                        int blue = Integer.parseInt(components[2]);
                                        colorInt = Color.argb(alpha, red, green, blue);
                                    }
                                } else if (color.length() == 7) {
                                    colorInt = Color.parseColor(color);
                                }
                                // A zero colour is still marked; the close tag removes the mark and
                                // adds no span.
                                output.setSpan(new ColorHolder(0, colorInt), endIndex, endIndex, Spanned.SPAN_MARK_MARK);
                                marked = true;
                            }
                        }
                    }
                    // A span without a colour gets a zero mark too, so its close tag does not take
                    // an outer span's mark.
                    if (!marked) {
                        output.setSpan(new ColorHolder(0, 0), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
                    }
                    break;
                case "ajump":
                    String data = HttpUtils.getTagAttribute(xmlReader, "href");
                    int end = output.length();
                    // The zero-length marker at the current end is later widened into the link
                    // span.
                    output.setSpan(new JumpLink(data), end, end, Spanned.SPAN_MARK_MARK);
                    break;
            }
            tagStack.push(output.length());
        } else {
            if (!tagStack.isEmpty()) {
                int start = tagStack.pop();
            }
            int end;
            switch (parsedTag.toLowerCase()) {
                case "customspan":
                    end = output.length();
                    // Pairing relies on the marker returned here being the one from the innermost
                    // still-open customspan.
                    ColorHolder colorHolder = HttpUtils.getLastSpan(output, ColorHolder.class);
                    if (colorHolder != null) {
                        // The mark is always removed; a colour of 0 is treated as unset and adds
                        // no span.
                        int start = output.getSpanStart(colorHolder);
                        output.removeSpan(colorHolder);
                        if (colorHolder.color != 0) {
                            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted
                            // later at either edge.
                            output.setSpan(new ForegroundColorSpan(colorHolder.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    break;
                case "ajump":
                    end = output.length();
                    JumpLink data = HttpUtils.getLastSpan(output, JumpLink.class);
                    if (data != null) {
                        int start = output.getSpanStart(data);
                        output.removeSpan(data);
                        // The link covers the text written since its opening tag; a close with no
                        // marker adds nothing.
                        output.setSpan(new CustomUrlSpan(this, data), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
            }
        }
    }

    /**
     * Marker for an open customspan, carrying its parsed colour or 0 for none.
     */
    private static class ColorHolder {
        public int color;

        public ColorHolder(int color, int holderColor) {
            this.color = holderColor;
        }
    }

    /**
     * Marker for an open ajump holding its href; it is kept inside the finished CustomUrlSpan.
     */
    static class JumpLink {
        public static final int DEFAULT_COLOR = Color.parseColor("#00ff00");
        public String url;

        public JumpLink(String url) {
            this.url = url;
        }
    }
}
