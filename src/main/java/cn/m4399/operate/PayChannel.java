/*
 * Reads one channel's id, name and amount limits from its JSON object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A payment channel and the amounts it takes.
 */
public class PayChannel {
    public final String id;
    public final String name;
    public final int minMoney;
    public final int maxMoney;

    PayChannel(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        // Missing limits default to 1 and Integer.MAX_VALUE, so such a channel takes any positive
        // amount.
        minMoney = json.optInt("min_money", 1);
        maxMoney = json.optInt("max_money", Integer.MAX_VALUE);
    }
}
