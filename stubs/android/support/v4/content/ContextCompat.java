/*
 * Stand-in for the one member of support-v4's ContextCompat that this project calls and that
 * support-v4 19.1.0 lacks: getDrawable(Context, int). It hands on to the platform.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    /**
     * Context.getDrawable exists only from API 21; support-v4's version falls back below that.
     */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
