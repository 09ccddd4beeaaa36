/*
 * Resolves resources by name at run time: identifier asks the held context's resources for a name
 * of one type, and each typed helper only fixes that type. The other helpers read strings,
 * formatted strings and colours by id, and convert dp to pixels, all through the same held
 * context.
 */
package cn.m4399.operate;

import android.content.Context;
import android.util.TypedValue;

/**
 * Looks the SDK's resources up by name in the host application's package.
 */
public class ResourceHelper {
    private static int identifier(String name, String type) {
        Context context = ContextHolder.getContext();
        // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
        // rather than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int stringId(String name) {
        return identifier(name, "string");
    }

    public static int layoutId(String name) {
        return identifier(name, "layout");
    }

    public static int viewId(String name) {
        return identifier(name, "id");
    }

    public static int dimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int drawableId(String name) {
        return identifier(name, "drawable");
    }

    public static int colorId(String name) {
        return identifier(name, "color");
    }

    public static int styleId(String name) {
        return identifier(name, "style");
    }

    public static String getString(int id) {
        return ContextHolder.getContext().getString(id);
    }

    public static String format(int id, Object... args) {
        return ContextHolder.getContext().getString(id, args);
    }

    /**
     * @return the colour value of a colour resource
     */
    public static int getColor(int id) {
        return ContextHolder.getContext().getResources().getColor(id);
    }

    public static int dpToPx(float dp) {
        // applyDimension multiplies by the display density, so 10 dp at density 2.0 gives 20; the
        // cast then drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ContextHolder.getContext().getResources().getDisplayMetrics());
    }
}
