/*
 * Keeps teen-mode state in the private SharedPreferences file hykb_single_fcm, through one shared
 * instance from InstanceHolder. getValue and putValue choose the typed accessor from the runtime
 * class of the default or value. The named helpers wrap fixed keys.
 */
package app.fcm2;

import android.content.Context;
import android.content.SharedPreferences;

public class FcmPreferences {

    private FcmPreferences() {
    }

    /**
     * The type comes from defaultValue's simple class name, so a null default throws and an
     * unsupported type such as Double returns null; the caller's cast must match the stored type.
     */
    public final Object getValue(Context context, String key, Object defaultValue) {
        SharedPreferences prefer = context.getSharedPreferences("hykb_single_fcm", android.content.Context.MODE_PRIVATE);

        String type = defaultValue.getClass().getSimpleName();
        if ("Integer".equals(type)) {
            return prefer.getInt(key, (Integer) defaultValue);
        } else if ("Boolean".equals(type)) {
            return prefer.getBoolean(key, (Boolean) defaultValue);
        } else if ("Float".equals(type)) {
            return prefer.getFloat(key, (Float) defaultValue);
        } else if ("Long".equals(type)) {
            return prefer.getLong(key, (Long) defaultValue);
        } else if ("String".equals(type)) {
            return prefer.getString(key, (String) defaultValue);
        }
        return null;
    }

    /**
     * An unsupported value type writes nothing, but apply still runs; apply saves asynchronously.
     */
    public final void putValue(Context context, final String key, final Object value) {
        String type = value.getClass().getSimpleName();

        SharedPreferences.Editor prefer = context.getSharedPreferences("hykb_single_fcm", Context.MODE_PRIVATE).edit();

        if ("Integer".equals(type)) {
            prefer.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            prefer.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            prefer.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            prefer.putLong(key, (Long) value);
        } else if ("String".equals(type)) {
            prefer.putString(key, (String) value);
        }
        prefer.apply();
    }

    public void saveFcmOpen(Context context, boolean open) {
        putValue(context, "hykb_fcm_open", open);
    }

    public void saveLong(Context context, final String key, final long value) {
        putValue(context, key, value);
    }

    /**
     * The key is the date string followed by the open key, separate from the global flag; false
     * when unset.
     */
    public boolean isFcmOpenFor(Context context, String date) {
        return (Boolean) getValue(context, date + "hykb_fcm_open", false);
    }

    public boolean isFcmOpen(Context context, boolean defValue) {
        return (Boolean) getValue(context,"hykb_fcm_open", defValue);
    }

    public void saveOrientation(Context context, int orientation) {
        putValue(context, "key_fcm_orientation", orientation);
    }

    public Integer getOrientation(Context context,int defaultValue) {
        return (Integer) getValue(context,"key_fcm_orientation", defaultValue);
    }

    public void saveTestLastPage(Context context, int page) {
        putValue(context, "key_test_last_page", page);
    }

    public static class InstanceHolder {
        public static final FcmPreferences instance = new FcmPreferences();
    }
}
