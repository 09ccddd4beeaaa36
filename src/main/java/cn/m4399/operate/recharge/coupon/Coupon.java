package cn.m4399.operate.recharge.coupon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A coupon taking amount off an order of at least threshold, until expireTime (ms), on the
 * channels it names (all when none).
 */
public class Coupon {
    public final String id;
    public final String name;
    public final int amount;
    public final int threshold;
    public final long expireTime;
    /**
     * Empty when the answer names no channels, which means the coupon applies to every channel.
     */
    public final List<String> channels = new ArrayList<>();

    Coupon(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        amount = json.optInt("amount");
        threshold = json.optInt("threshold");
        // Absent fields read as 0 or "". A coupon without expire_time has expireTime 0.
        expireTime = json.optLong("expire_time");
        JSONArray array = json.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            channels.add(array.optString(i));
        }
    }
}
