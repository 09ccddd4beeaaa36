/*
 * Holds recharge limits, tip text, button settings and a pre-start countdown parsed from a server
 * JSON reply. parseFromJson fills the fields, and callers read the public ones directly.
 */
package cn.m4399.operate.recharge.order.post;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Recharge limits and tips parsed from the server response.
 */
public class AddictionModel {
    private String oneLimitMoney;
    private String monthLimitMoney;
    public String tips;
    public boolean showDetail;
    public String detailUrl;

    public int buttonNum;
    public int forumsId;
    public String button1Content;
    public String button2Content;

    public long beforeStart;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStartCountdown;
    public String beforeStartText;

    /**
     * Kept at 0.6 unless the reply carries a non-empty transparency value.
     */
    public float transparency = 0.6f;

    void parseFromJson(JSONObject jsonObject) {
        // Nothing is parsed without a "data" object. The limit, tip and button values come from
        // "data", while the before_start fields and transparency are read from the top-level
        // object. Missing keys give "" or 0.
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            oneLimitMoney = data.optString("one_limit_money");
            monthLimitMoney = data.optString("month_limit_money");
            tips = data.optString("tips");
            // Only the exact value 1 turns the detail on.
            showDetail = data.optInt("is_show_detail") == 1;
            detailUrl = data.optString("detail_url");

            buttonNum = data.optInt("button_num");
            forumsId = data.optInt("forums_id");
            button1Content = data.optString("button1_content");
            // The second button text is read only when buttonNum is 2; otherwise it is empty.
            button2Content = (buttonNum == 2 ? data.optString("button2_content") : "");

            beforeStart = jsonObject.optLong("before_start");
            beforeStartFormat = jsonObject.optString("before_start_format");
            beforeStartTitle = jsonObject.optString("before_start_title");
            beforeStartCountdownTitle = jsonObject.optString("before_start_countdown_title");
            beforeStartCountdownFormat = jsonObject.optString("before_start_countdown_format");
            beforeStartCountdown = jsonObject.optLong("before_start_countdown");
            beforeStartText = jsonObject.optString("before_start_text");

            String text = jsonObject.optString("transparency");
            if (!TextUtils.isEmpty(text)) {
                // Text such as "0.8" becomes 0.8f; non-numeric text throws NumberFormatException
                // out of parseFromJson.
                transparency = Float.parseFloat(text);
            }
        }
    }

    @Override
    public String toString() {
        // The countdown fields and transparency are left out of this text.
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + showDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}
