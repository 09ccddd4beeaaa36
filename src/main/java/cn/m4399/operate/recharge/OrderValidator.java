/*
 * Checks that a recharge call can go ahead, in a fixed order: activity, pay config, logged-in
 * user, order contents, then initialization. Each failed check ends the pending recharge through
 * RechargeManager.finishWith. That call reaches the caller's listener only while a payment is
 * marked as in progress. Failures use code 5, except an invalid user, which uses 7.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;

class OrderValidator {
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    // Make sure user is logged in
    private boolean checkUserValid() {
        if (!OperateCore.get().user().isValid()) {
            RechargeManager.getInstance()
                    .finishWith(new Result<Void>(7, false,
                            ResourceHelper.stringId("m4399_ope_user_invalid")));
            return false;
        }
        return true;
    }

    /**
     * Short-circuiting stops at the first failed check, so at most one failure result is sent per
     * call.
     */
    boolean validate(Order order, PayConfig config, Activity activity) {
        return checkActivity(activity)
                && checkConfig(config) && checkUserValid()
                && checkOrder(order) && checkInit();
    }

    private boolean checkActivity(final Activity activity) {
        if (!ContextChecker.isValid(activity)) {
            failWithMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean checkConfig(PayConfig config) {
        if (config == null || config.isInvalid()) {
            failWithCode(ResourceHelper.stringId("m4399_ope_init_config_error"));
            return false;
        }
        return true;
    }

    private boolean checkOrder(Order order) {
        String mark = order.mark();
        // The mark must fit Order.MARK_MAX_LENGTH. Every character must also appear in
        // Order.MARK_CHARSETS, and the first character that doesn't is named in the message.
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            failWithMessage(ResourceHelper.getString(ResourceHelper.stringId("m4399_pay_error_mark_length_exceed")));
            return false;
        }

        for (int i = 0; i < mark.length(); i++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                failWithMessage(ResourceHelper.format(ResourceHelper.stringId("m4399_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i)));
                return false;
            }
        }

        int money = order.money();
        // Both bounds are inclusive: 1 and 50000 pass, while 0 and 50001 fail.
        if (money < MIN_MONEY || money > MAX_MONEY) {
            failWithCode(ResourceHelper.stringId("m4399_pay_error_money_exceed_limit"));
            return false;
        }

        // Commodity length counted as two units per character
        String commodity = order.commodity();
        // An empty or null commodity is accepted. Otherwise 32 characters pass (64 units) and 33
        // fail (66 units).
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            failWithCode(ResourceHelper.stringId("m4399_pay_error_commodity_length_exceed"));
            return false;
        }

        return true;
    }

    private boolean checkInit() {
        if (!OperateCore.get().isInitialized()) {
            failWithCode(ResourceHelper.stringId("m4399_login_error_not_inited"));
            return false;
        }
        return true;
    }

    /**
     * Carries a string resource id as the result's message, while failWithMessage carries text
     * that is already built.
     */
    private void failWithCode(int code) {
        RechargeManager.getInstance().finishWith(
                new Result<Void>(5, false, code));
    }

    private void failWithMessage(String msg) {
        RechargeManager.getInstance().finishWith(
                new Result<Void>(5, false, msg));
    }
}
