/*
 * Drives one recharge from the game's call to its single result callback, as a process-wide
 * singleton. startRecharge rejects a missing callback or a repeat call and makes sure the config
 * is loaded. doRecharge then validates and submits the order. The OrderCallback chain queries the
 * balance, loads coupons and checks the white list. Finally launchChannel picks a channel and
 * coupon and opens RechargeActivity. The in-progress flag, order, status and listener are shared
 * by these steps and the UI. notifyResult and finishWith each call the listener at most once and
 * clear the flag.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ContextChecker;
import cn.m4399.operate.ContextHolder;
import cn.m4399.operate.Filter;
import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.Result;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.TextUtil;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.order.history.DeliveryTracker;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class is the bridge of the recharge process.
 */
public class RechargeManager {
    /**
     * Created eagerly, and each part of the flow reaches it through getInstance.
     */
    private static final RechargeManager INSTANCE = new RechargeManager();
    /**
     * 圈币充值中
     */
    public static final int STATUS_PROCESSING = -1;
    /**
     * 充值的订单
     */
    private RechargeOrder currentOrder;
    /**
     * 充值返回结果
     */
    private RechargeStatus rechargeStatus;
    /**
     * 充值结果回调
     */
    private OperateCenter.OnRechargeFinishedListener rechargeListener;

    /**
     * 充值的过程中的判断
     */
    private boolean paying;
    /**
     * 充值流程逻辑处理
     */
    final RechargeController controller = new RechargeController();
    /**
     * 白名单校验
     */
    final WhiteListChecker whiteListChecker = new WhiteListChecker();

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null until a user is bound while a delivering listener is set.
     */
    public DeliveryTracker getDeliveryTracker() {
        return controller.deliveryTracker;
    }

    /**
     * 取消支付
     */
    public void cancelRecharge() {
        // Acts only while paying. It reports status 1 with the cancelled message, then clears the
        // order and status, so a later getStatus returns the code-9 fallback.
        if (paying) {
            rechargeStatus = new RechargeStatus(1)
                    .withMessageRes(ResourceHelper.stringId("m4399_pay_status_cancelled_details"));
            notifyResult();
            paying = false;
            rechargeStatus = null;
            currentOrder = null;
        }
    }

    public double getBalance() {
        return controller.getBalanceManager().balance();
    }

    /**
     * Returns null while no user is bound.
     */
    public OrderHistory getOrderHistory() {
        synchronized (controller) {
            return controller.orderHistory;
        }
    }

    public void refreshConfig() {
        controller.refreshConfig();
    }

    public boolean isVirtualRechargeAllowed() {
        // Needs the config to be loaded. Both the config flag and the user's white-list entry must
        // hold.
        return getConfig().virtualRechargeEnabled && whiteListChecker.isWhiteListed();
    }

    public boolean isStateBroken() {
        // True means the state is broken: not initialized, no order, invalid user or invalid pay
        // config.
        OperateCore s = OperateCore.get();
        return !s.isInitialized() || currentOrder == null || currentOrder.order == null
                || !s.user().isValid() || !controller.isConfigValid();
    }

    public synchronized void notifyResult() {
        Logger.debug("*****************: %s, %s, %s, %s",
                paying, currentOrder, rechargeStatus, rechargeListener == null);

        if (paying) {
            // Needs rechargeStatus set whenever paying is true. Only non-success results are
            // recorded, and only when the order asks for it.
            if (!rechargeStatus.isSuccess() && currentOrder.shouldRecord()) {
                getOrder().recorder().record(
                        currentOrder.recordId(),
                        currentOrder.recordChannel(),
                        currentOrder.recordAmount());
            }

            // The listener is cleared after the call, so it runs at most once per recharge.
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(
                        rechargeStatus.isSuccess(),
                        rechargeStatus.code,
                        rechargeStatus.message);
                rechargeListener = null;
            }
            // Cleared even when there is no listener, which turns later notifyResult, finishWith
            // and cancelRecharge calls into no-ops.
            paying = false;
        }
    }

    public RechargeOrder getOrder() {
        return currentOrder;
    }

    public void refreshBalance() {
        controller.getBalanceManager().refresh();
    }

    public RechargeStatus getStatus() {
        // Falls back to a fresh code-9 status when none is set, for example after cancelRecharge
        // has cleared it.
        return rechargeStatus == null ? new RechargeStatus(9)
                .withMessageRes(ResourceHelper.stringId("m4399_pay_status_failed_details_null")) : rechargeStatus;
    }

    public PayConfig getConfig() {
        return controller.config;
    }

    /**
     * The game union from the pay config, or null before the config is loaded.
     */
    public GameUnionInfo unionInfo() {
        return getConfig() == null ? null : getConfig().unionInfo;
    }

    /**
     * 获取圈币券管理器
     */
    public CouponManager getCouponManager() {
        return controller.getCouponManager();
    }

    public void setDeliveringListener(SingleGame.OnDeliveringGoodsListener listener) {
        controller.setDeliveryListener(listener);
    }

    /**
     * 选择支付渠道 (如果上次支付就使用上次支付时的渠道)
     *
     * @return 选择渠道
     */
    private String chooseChannel() {
        // Needs at least one configured channel, since the first one is the default for the stored
        // preference.
        List<PayChannel> channels = getConfig().channels();
        /* 先看之前用户支付的时候选择的哪个渠道 */
        String latestPaid = LatestChannelPref.getLatestChannel(channels.get(0).id);
        // Example: a saved channel the order doesn't support is skipped, and the first configured
        // channel the order supports is chosen. The result is null if no channel is supported.
        if (TextUtil.isNotEmpty(latestPaid) && currentOrder.supportsChannel(latestPaid)) {
            return latestPaid;
        }
        /* 兜底读取配置中可用的第一个渠道 */
        for (PayChannel channel : channels) {
            if (currentOrder.supportsChannel(channel.id)) {
                return channel.id;
            }
        }
        return null;
    }

    /**
     * 挑选一个合适的券
     */
    public String pickCoupon(final String channel) {
        /* 如果允许玩币支付，不使用券 */
        if (isVirtualRechargeAllowed()) {
            // An empty string means no coupon, both here and when no coupon fits.
            return "";
        }
        // Keeps only coupons the order accepts for the target channel.
        List<Coupon> usable = getCouponManager().filter(new Filter<Coupon>() {
            @Override
            public boolean accept(Coupon coupon) {
                return currentOrder.canUseCoupon(channel, coupon);
            }
        });

        // Sort this list
        Collections.sort(usable, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon o1, Coupon o2) {
                final RechargeOrder order = RechargeManager.getInstance().getOrder();
                // Validity is checked again against order.channel() of the singleton's order, not
                // against the channel argument. Invalid coupons sort after valid ones, and two
                // invalid coupons compare equal.
                boolean valid1 = order.canUseCoupon(order.channel(), o1);
                boolean valid2 = order.canUseCoupon(order.channel(), o2);

                if (valid1 ^ valid2) {
                    return valid1 ? -1 : 1;
                }
                if (valid1) {
                    // The higher amount sorts first. Example: with amounts 10 and 5, the result is
                    // 5-10 = -5, so the 10 coupon comes first.
                    if (o1.amount != o2.amount) {
                        return o2.amount - o1.amount;
                    }
                    // ratio desc > expire early desc
                    double ratio1 = (double) o1.amount / o1.threshold;
                    double ratio2 = (double) o2.amount / o2.threshold;
                    if (ratio1 - ratio2 == 0d) {
                        long l = o1.expireTime - o2.expireTime;
                        return l == 0L ? 0 : l < 0L ? -1 : 1;
                    } else {
                        return ratio1 - ratio2 > 0d ? -1 : 1;
                    }
                }
                return 0;
            }
        });
        // The first coupon after sorting is chosen.
        return usable.size() > 0 ? usable.get(0).id : "";
    }

    /**
     * Like notifyResult, but it takes the result directly and records nothing. Once paying is
     * false it does nothing, so only the first of several failures reaches the caller.
     */
    synchronized void finishWith(Result<Void> result) {
        Logger.debug("+++++++++++++++++: %s, %s, %s",
                paying, currentOrder, result, rechargeListener == null);
        if (paying) {
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(
                        result.isSuccess(), result.code(), result.message());
                rechargeListener = null;
            }
            paying = false;
        }
    }

    public void queryBalance(Callback<Double> callback) {
        controller.getBalanceManager().query(callback);
    }

    public void doRecharge(Activity activity, ProgressDialog dialog,
                           Order order, OperateCenter.OnRechargeFinishedListener callback) {
        // State is set before validation so that OrderValidator's failures, sent through
        // finishWith, reach this callback.
        currentOrder = RechargeOrder.from(order);
        rechargeListener = callback;
        paying = true;

        // Prepare valid order
        if (!new OrderValidator().validate(order, getConfig(), activity)) {
            // The validator has already reported the failure, so only the dialog is closed.
            dialog.dismiss();
            return;
        }

        // Starts with the config's default channel. launchChannel replaces it once the chain
        // succeeds.
        currentOrder.setChannel(getConfig().defaultChannel);
        // The submitter's result enters the OrderCallback chain, which owns the dialog from here
        // on.
        new OrderSubmitter()
                .submit(order, new OrderCallback(this, order, dialog, activity));
    }

    private void launchChannel(final Activity activity) {
        final String targetChannel = chooseChannel();
        // With no usable channel, the flow ends with code 5 before any screen opens.
        if (targetChannel == null) {
            rechargeStatus = new RechargeStatus(5)
                    .withMessageRes(ResourceHelper.stringId("m4399_pay_error_no_available_channel"));
            notifyResult();
            return;
        }

        currentOrder.setChannel(targetChannel);
        currentOrder.setCoupon(pickCoupon(targetChannel));
        // Status -1 stands until the channel screens replace it. If the activity finishes first,
        // cancelRecharge reports a cancel instead.
        rechargeStatus = new RechargeStatus(STATUS_PROCESSING)
                .withMessageRes(ResourceHelper.stringId("m4399_pay_status_processing_details"))
                .withTipsRes(ResourceHelper.stringId("m4399_pay_status_processing_tips"));

        AbsActivity.createBuilder(activity, RechargeActivity.class)
                .setEntryFragment(ChannelFragment.class)
                .start();
    }

    public void startRecharge(Activity activity, Order order, OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("*****************: %s, %s", paying, order);
        // 提供支付回调
        if (callback == null) {
            // Without a callback there is nowhere to report, so the call is dropped with only a
            // log line.
            Logger.error("Demo SDK: recharge callback CANNOT be null!");
            return;
        }
        // 确保单笔支付流程不重复
        if (paying) {
            // The second caller gets the repeat-call error, and the running flow is left as it is.
            callback.onRechargeFinished(false, 5,
                    ResourceHelper.getString(ResourceHelper.stringId("m4399_pay_error_repeat_call")));
            return;
        }

        // Handed down the flow and dismissed at the step that ends it or opens the channel screen.
        final ProgressDialog dialog = ProgressDialog.show(
                activity, ResourceHelper.stringId("m4399_ope_loading"));

        // Ensure config
        if (controller.isConfigValid()) {
            doRecharge(activity, dialog, order, callback);
            return;
        }

        controller.fetchConfig(new Callback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> config) {
                if (config.isSuccess()) {
                    // Sets the config without registering the user observer or binding a user;
                    // only refreshConfig does those.
                    controller.config = config.data();
                    doRecharge(activity, dialog, order, callback);
                } else {
                    // SDK配置异常, 也算支付失败返回
                    dialog.dismiss();
                    // paying is not set yet on this path, so the callback is called directly
                    // rather than through finishWith.
                    callback.onRechargeFinished(false, config.code(), config.message());
                }
            }
        });
    }

    /**
     * Verify the state of current login. If it's illegal, stop recharging flow.
     *
     * @param activity TheActivity you called in
     * @return Illegal --> true, Legal --> false
     */
    public boolean checkBrokenState(FragmentActivity activity) {
        // Check whether the state is illegal
        if (isStateBroken()) {
            // Fallback text for when no context is held for the resource lookup.
            String msg = "Demo sdk: state broken";
            Context ctxt = ContextHolder.getContext();
            if (ctxt != null) {
                msg = ctxt.getString(ResourceHelper.stringId("m4399_error_broken_state"));
            }
            UiHelper.toast(msg);
            rechargeStatus = new RechargeStatus(5).withMessage(msg);
            // Told before finishing, since finishing would report a cancel.
            notifyResult();
            // Exit in time.
            if (ContextChecker.isValid(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Stop recharging flow immediately when there's error.
     *
     * @param activity the current activity
     * @param code     error code on the scene
     */
    public void failWithCode(FragmentActivity activity, int code) {
        // code is a string resource id. It is shown as a toast and reused as the result message,
        // and the listener gets code 3.
        UiHelper.toast(code);
        finishWith(new Result<Void>(3, false, code));
        // Exit in time.
        if (ContextChecker.isValid(activity)) {
            // finishWith has already cleared paying, so the cancel from finishing reports nothing.
            activity.finish();
        }
    }

    /**
     * Each nested callback keeps a link to its parent, so the last step can reach the dialog and
     * activity passed to doRecharge.
     */
    class OrderCallback implements Callback<Void> {
        final RechargeManager manager;
        final Order order;
        final ProgressDialog dialog;
        final Activity activity;

        OrderCallback(RechargeManager manager, Order order, ProgressDialog dialog,
                      Activity activity) {
            this.manager = manager;
            this.order = order;
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public void onResult(Result<Void> response) {
            // 0 is success. The balance is queried next, then coupons load.
            if (response.code() == 0) {
                manager.controller.getBalanceManager().query(new BalanceCallback(this));
            } else {
                dialog.dismiss();
                // 607 and 608 also start a relogin before the failure is reported.
                if (response.code() == 607
                        || response.code() == 608) {
                    AccountHelper.relogin(activity);
                }
                manager.finishWith(response);
            }
        }

        class BalanceCallback implements Callback<Double> {
            final OrderCallback orderCallback;

            BalanceCallback(OrderCallback callback) {
                orderCallback = callback;
            }

            @Override
            public void onResult(Result<Double> response) {
                // The balance result is not checked, so coupons load for the order's amount either
                // way.
                manager.getCouponManager()
                        .load(orderCallback.order.money(), new RechargeCallback(this));
            }

            class RechargeCallback implements Callback<Void> {
                final BalanceCallback balanceCallback;

                RechargeCallback(BalanceCallback callback) {
                    balanceCallback = callback;
                }

                @Override
                public void onResult(Result<Void> response) {
                    if (response.isSuccess()) {
                        manager.whiteListChecker.checkWhiteList(new ConfirmCallback(this));
                    } else {
                        balanceCallback.orderCallback.dialog.dismiss();
                        manager.finishWith(
                                new Result<Void>(5, false, response.message()));
                    }
                }

                class ConfirmCallback implements Callback<Boolean> {
                    final RechargeCallback rechargeCallback;

                    ConfirmCallback(RechargeCallback callback) {
                        rechargeCallback = callback;
                    }

                    @Override
                    public void onResult(Result<Boolean> response) {
                        // The dialog closes here on both outcomes, since this is the last request
                        // before the channel screen.
                        rechargeCallback.balanceCallback.orderCallback.dialog.dismiss();
                        // With virtual recharge disabled, the checker reports success with false,
                        // so the channel screen still opens.
                        if (response.isSuccess()) {
                            manager.launchChannel(rechargeCallback.balanceCallback.orderCallback.activity);
                        } else {
                            manager.finishWith(
                                    new Result<Void>(5, false, response.message()));
                        }
                    }
                }
            }
        }
    }
}
