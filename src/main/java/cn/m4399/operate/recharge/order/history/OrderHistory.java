/*
 * Stores one user's payments in an order table named from the uid, filling each row from the
 * current recharge order, the coupon list, union info and the signed-in user; DeliveryTracker
 * reads the same db.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

/**
 * One user's recharges, in a table of their own.
 */
public class OrderHistory {
    private final String uid;
    final OrderDb db;

    public OrderHistory(String uid, PayConfig.HistoryConfig config) {
        this.uid = uid;
        // Characters other than letters, digits and underscore become underscores, so uid "a.b-1"
        // gives table "orders_a_b_1"; file name and retention come from the history config.
        db = new OrderDb(config.fileName, "orders_" + uid.replaceAll("\\W", "_"), config.retentionMillis);
    }

    /**
     * Records a payment made for the order, with the status the payment server gave it.
     */
    public void insert(RechargeOrder order, String payId, String channel, int payable, int status) {
        // Looked up in the coupon manager's current list; when not found the row gets an empty
        // name and amount 0.
        Coupon coupon = RechargeManager.getInstance().getCouponManager().find(order.coupon());
        GameUnionInfo union = RechargeManager.getInstance().unionInfo();
        OrderDbModel model = new OrderDbModel();
        model.userId = uid;
        model.userName = OperateCore.get().user().name;
        model.serverId = order.order.serverId();
        model.gameName = OperateCore.get().config().game.name;
        model.gameUnion = union == null ? "" : union.union;
        model.money = order.order.money();
        model.commodity = order.order.commodity();
        model.mark = order.order.mark();
        model.passThrough = order.order.passThrough();
        model.supportExcess = order.order.supportExcess();
        model.channelId = channel;
        model.payable = payable;
        model.payId = payId;
        model.couponId = order.coupon();
        model.couponName = coupon == null ? "" : coupon.name;
        model.couponAmount = coupon == null ? 0 : coupon.amount;
        // Creation time in epoch milliseconds, kept as text.
        model.createAt = String.valueOf(System.currentTimeMillis());
        // deliverState stays at 0, so a row inserted with status 0 is one the delivery pass will
        // hand to the game.
        model.resultCode = status;
        db.insert(model);
    }
}
