package cn.m4399.operate;

/**
 * Remembers the latest message the player has read.
 */
public class MessageReadCache {
    private static final String KEY = "MessageReadCache.KEY_LATEST_READ";

    /**
     * An empty id (no message) counts as read.
     */
    public boolean isRead(String id) {
        // id must not be null, because isEmpty is called on it first.
        return id.isEmpty() || id.equals(Prefs.getString(KEY, ""));
    }

    public void markRead(String id) {
        Prefs.putString(KEY, id);
    }
}
