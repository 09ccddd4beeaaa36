/*
 * Validates and reads the platform's payment answer: the recharge switch, default channel, union,
 * the list of channels and the order-history settings, where absent history keys keep the defaults
 * below.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform's payment config for the game.
 */
public class PayConfig implements JsonModel {
    public boolean virtualRechargeEnabled;
    public String defaultChannel;
    public GameUnionInfo unionInfo;
    public final HistoryConfig historyConfig = new HistoryConfig();
    private final List<PayChannel> channels = new ArrayList<>();

    /**
     * A config without channels cannot take payments.
     */
    public boolean isInvalid() {
        return channels.isEmpty();
    }

    public List<PayChannel> channels() {
        return channels;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // The HTTP status is not consulted; the decision rests on the JSON's code and result
        // fields.
        return new ResponseValidator().expect(200, "code").require("result").validate(json);
    }

    @Override
    public void parse(JSONObject json) {
        virtualRechargeEnabled = json.optInt("virtual_recharge") == 1;
        defaultChannel = json.optString("default_channel");
        unionInfo = new GameUnionInfo(json.optString("union"));
        JSONArray array = json.optJSONArray("channels");
        // Each channel object becomes a PayChannel; with no array the list stays empty and
        // isInvalid reports true.
        for (int i = 0; array != null && i < array.length(); i++) {
            channels.add(new PayChannel(array.optJSONObject(i)));
        }
        JSONObject history = json.optJSONObject("history");
        if (history != null) {
            historyConfig.fileName = history.optString("file", historyConfig.fileName);
            // Days become milliseconds in long arithmetic and are capped at the int limit: 7 days
            // gives 604800000, while 30 days, 2592000000, is cut to 2147483647.
            historyConfig.retentionMillis = (int) Math.min(Integer.MAX_VALUE,
                    history.optLong("retention_days", 7) * 24 * 3600 * 1000);
            // The poll interval defaults to 30 seconds, 30000 ms.
            historyConfig.pollMillis = history.optInt("poll_seconds", 30) * 1000;
        }
    }

    /**
     * Where each user's orders are kept, for how long, and how often pending ones are checked.
     */
    public static class HistoryConfig {
        public String fileName = "m4399_orders.db";
        public int retentionMillis = 7 * 24 * 3600 * 1000;
        public int pollMillis = 30 * 1000;
    }
}
