package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game's settings given at the start, and the platform's settings for this game, which arrive
 * from the platform's config after the start.
 */
public class OperateConfig {
    private final String gameKey;
    private final int orientation;

    /**
     * These holders are final and parse overwrites their fields, so references taken earlier see
     * the new values.
     */
    public final GameConfig game = new GameConfig();
    public final PingConfig ping = new PingConfig();
    public final CircleConfig circle = new CircleConfig();
    public final CouponConfig coupon = new CouponConfig();
    public final AccountConfig account = new AccountConfig();
    public final ServiceConfig service = new ServiceConfig();

    /**
     * @param gameKey     the game's key on the platform
     * @param orientation the SDK screens' orientation, an ActivityInfo.SCREEN_ORIENTATION_* value
     */
    public OperateConfig(String gameKey, int orientation) {
        this.gameKey = gameKey;
        this.orientation = orientation;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Every key is read, so a missing section resets its fields to 0, false or an empty string.
     */
    void parse(JSONObject json) {
        game.name = part(json, "game").optString("name");
        ping.fluentMax = part(json, "ping").optInt("fluent_max");
        ping.normalMax = part(json, "ping").optInt("normal_max");
        circle.forumId = part(json, "circle").optString("forum_id");
        coupon.listUrl = part(json, "coupon").optString("list_url");
        // Only the value 1 turns the flag on; any other number or a missing key gives false.
        account.switchLimited = part(json, "account").optInt("switch_limited") == 1;
        service.enabled = part(json, "service").optInt("enabled") == 1;
        service.url = part(json, "service").optString("url");
    }

    /**
     * This never returns null, so callers can chain opt reads.
     */
    private static JSONObject part(JSONObject json, String key) {
        JSONObject part = json.optJSONObject(key);
        return part == null ? new JSONObject() : part;
    }

    public static class GameConfig {
        public String name = "";
    }

    /**
     * Ping limits in milliseconds: below fluentMax is fluent, below normalMax normal.
     */
    public static class PingConfig {
        public int fluentMax;
        public int normalMax;
    }

    public static class CircleConfig {
        public String forumId = "";
    }

    public static class CouponConfig {
        public String listUrl = "";
    }

    public static class AccountConfig {
        public boolean switchLimited;
    }

    public static class ServiceConfig {
        public boolean enabled;
        public String url = "";
    }
}
