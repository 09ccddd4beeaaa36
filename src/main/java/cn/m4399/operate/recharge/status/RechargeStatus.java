package cn.m4399.operate.recharge.status;

import cn.m4399.operate.ResourceHelper;

/**
 * Where a recharge stands: its code (0 paid), the message for the game and tips for the player.
 */
public class RechargeStatus {
    public int code;
    /**
     * Message and tips start as "" rather than null.
     */
    public String message = "";
    public String tips = "";

    public RechargeStatus(int code) {
        this.code = code;
    }

    /**
     * Returns this so setters can be chained.
     */
    public RechargeStatus withMessage(String message) {
        this.message = message;
        return this;
    }

    public RechargeStatus withMessageRes(int messageRes) {
        return withMessage(ResourceHelper.getString(messageRes));
    }

    public RechargeStatus withTipsRes(int tipsRes) {
        tips = ResourceHelper.getString(tipsRes);
        return this;
    }

    /**
     * Only code 0 counts as success. Every other code, negatives included, does not.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "RechargeStatus{" + code + ", " + message + '}';
    }
}
