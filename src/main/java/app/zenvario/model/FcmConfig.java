package app.zenvario.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the heartbeat session, read from the "result" of each heartbeat answer.
 */
public class FcmConfig {
    /**
     * Anti-addiction level of the user.
     */
    public int level;
    /**
     * Play time left, in seconds: SdkManager counts it down once a second.
     */
    public int remainingSeconds;
    /**
     * The heartbeat interval in seconds.
     */
    public int interval;
    /**
     * Session token, sent back with the next heartbeat.
     */
    public String token;
    /**
     * Every tip, each shown when the remaining time reaches its trigger time.
     */
    public List<ZenvaRioConfig> tips = new ArrayList<>();
    /**
     * Tips to show now.
     */
    public List<ZenvaRioConfig> activeTips = new ArrayList<>();
    public List<ZenvaRioConfig> blockedTips = new ArrayList<>();
    public ZenvaRioConfig pendingTip;

    /**
     * A missing result counts as an empty one.
     */
    public void parseResult(JSONObject result) {
        // With an empty object, every field falls back to its opt default: 0, an empty string,
        // empty lists and a null pendingTip.
        if (result == null) {
            result = new JSONObject();
        }
        level = result.optInt("level");
        remainingSeconds = result.optInt("remaining");
        interval = result.optInt("interval");
        token = result.optString("token");
        // Each call replaces the lists instead of merging them, so tips missing from this answer
        // are dropped.
        tips = ZenvaRioConfig.parseList(result.optJSONArray("tips"));
        activeTips = ZenvaRioConfig.parseList(result.optJSONArray("activeTips"));
        blockedTips = ZenvaRioConfig.parseList(result.optJSONArray("blockedTips"));
        pendingTip = ZenvaRioConfig.parse(result.optJSONObject("pendingTip"));
    }

    /**
     * Forgets the session token, so the next heartbeat opens a new session.
     */
    public void clearSession() {
        // Only the token is cleared; the level, times and tips keep their last values.
        token = null;
    }

    public int getLevel() {
        return level;
    }

    public List<ZenvaRioConfig> getBlockedTips() {
        return blockedTips;
    }
}
