/*
 * Turns one tip object of the heartbeat answer into fields and nested buttons, detail and
 * switch-account parts, and carries it through Android parcels. parse and parseList read the JSON
 * with defaults for missing keys. writeToParcel and CREATOR must write and read the same fields in
 * the same order, with a count or a presence flag wherever a part can vary in size or be absent.
 */
package app.zenvario.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One anti-addiction tip from the heartbeat answer. Type 1 shows in the main dialog, type 2 as the
 * floating banner.
 */
public class ZenvaRioConfig implements Parcelable {
    public int type;
    /**
     * Higher ranks come first.
     */
    public int rank;
    /**
     * Shown when the remaining play time (seconds) reaches this value.
     */
    public int triggerTime;
    /**
     * Seconds until play is allowed.
     */
    public int beforeStart;
    public String content;
    public String countdownTip;
    public String tipText;
    public List<String> warmTips = new ArrayList<>();
    public DetailBean detail;
    public List<Button> buttons = new ArrayList<>();
    public SwitchAccount switchAccount;

    public static class Button {
        public String text;
        /**
         * exit_game, exit_popup or wssfxx (real-name check).
         */
        public String action;
    }

    public static class SwitchAccount {
        public boolean enabled;
        public String text;
    }

    public ZenvaRioConfig() {
    }

    /**
     * Null when the JSON is null.
     */
    public static ZenvaRioConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ZenvaRioConfig config = new ZenvaRioConfig();
        config.type = json.optInt("type");
        config.rank = json.optInt("rank");
        config.triggerTime = json.optInt("triggerTime");
        config.beforeStart = json.optInt("beforeStart");
        config.content = json.optString("content");
        config.countdownTip = json.optString("countdownTip");
        config.tipText = json.optString("tipText");
        JSONArray warmTips = json.optJSONArray("warmTips");
        // A missing or non-array warmTips leaves the list empty; the null check sits in the loop
        // condition.
        for (int i = 0; warmTips != null && i < warmTips.length(); i++) {
            config.warmTips.add(warmTips.optString(i));
        }
        // A missing detail stays null, as DetailBean.parse returns null for it.
        config.detail = DetailBean.parse(json.optJSONObject("detail"));
        JSONArray buttons = json.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            Button button = new Button();
            button.text = buttons.optJSONObject(i).optString("text");
            button.action = buttons.optJSONObject(i).optString("action");
            config.buttons.add(button);
        }
        // switchAccount is left null when the key is absent, so null and a disabled entry are
        // different states.
        JSONObject switchAccount = json.optJSONObject("switchAccount");
        if (switchAccount != null) {
            config.switchAccount = new SwitchAccount();
            config.switchAccount.enabled = switchAccount.optBoolean("enabled");
            config.switchAccount.text = switchAccount.optString("text");
        }
        return config;
    }

    public static List<ZenvaRioConfig> parseList(JSONArray array) {
        List<ZenvaRioConfig> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // An element that is not a JSON object gives a null entry, since parse returns null
            // for null input.
            list.add(parse(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(rank);
        out.writeInt(triggerTime);
        out.writeInt(beforeStart);
        out.writeString(content);
        out.writeString(countdownTip);
        out.writeString(tipText);
        out.writeStringList(warmTips);
        // A null detail is written as a null parcelable and read back as null.
        out.writeParcelable(detail, flags);
        // The button count goes first so the reader knows how many text and action pairs follow;
        // two buttons write 2, then four strings.
        out.writeInt(buttons.size());
        for (Button button : buttons) {
            out.writeString(button.text);
            out.writeString(button.action);
        }
        // A 0 or 1 flag marks whether switchAccount exists, so the reader knows whether two more
        // values follow.
        out.writeInt(switchAccount == null ? 0 : 1);
        if (switchAccount != null) {
            // The boolean is written as an int, 1 for true, and read back by comparing with 1.
            out.writeInt(switchAccount.enabled ? 1 : 0);
            out.writeString(switchAccount.text);
        }
    }

    public static final Creator<ZenvaRioConfig> CREATOR = new Creator<ZenvaRioConfig>() {
        @Override
        public ZenvaRioConfig createFromParcel(Parcel in) {
            ZenvaRioConfig config = new ZenvaRioConfig();
            config.type = in.readInt();
            config.rank = in.readInt();
            config.triggerTime = in.readInt();
            config.beforeStart = in.readInt();
            config.content = in.readString();
            config.countdownTip = in.readString();
            config.tipText = in.readString();
            // readStringList appends into the list the constructor created empty.
            in.readStringList(config.warmTips);
            config.detail = in.readParcelable(DetailBean.class.getClassLoader());
            // Counts down from the written button count; a count of 0 adds no buttons.
            for (int i = in.readInt(); i > 0; i--) {
                Button button = new Button();
                button.text = in.readString();
                button.action = in.readString();
                config.buttons.add(button);
            }
            if (in.readInt() == 1) {
                config.switchAccount = new SwitchAccount();
                config.switchAccount.enabled = in.readInt() == 1;
                config.switchAccount.text = in.readString();
            }
            return config;
        }

        @Override
        public ZenvaRioConfig[] newArray(int size) {
            return new ZenvaRioConfig[size];
        }
    };
}
