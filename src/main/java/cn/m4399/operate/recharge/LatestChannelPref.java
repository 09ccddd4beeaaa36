/*
 * Stores the last used pay channel id under one fixed preference key.
 * RechargeManager.chooseChannel reads it back, using the first configured channel as the default.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Prefs;

public class LatestChannelPref {
    private static final String KEY_LATEST_CHANNEL = "PayPref.KEY_LATEST_CHANNEL";

    /**
     * 获取上一次的支付渠道
     *
     * @param defaultChannel 获取时默认的支付渠道
     * @return 支付渠道
     */
    public static String getLatestChannel(String defaultChannel) {
        return Prefs.getString(KEY_LATEST_CHANNEL, defaultChannel);
    }

    /**
     * 保存支付的渠道
     *
     * @param paidChannel 本次的支付渠道
     */
    public static void saveLatestChannel(String paidChannel) {
        Prefs.putString(KEY_LATEST_CHANNEL, paidChannel);
    }
}
