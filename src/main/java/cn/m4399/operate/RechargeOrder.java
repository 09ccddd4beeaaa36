package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.history.OrderHistory;

/**
 * The game's order as it goes through a recharge: the chosen channel and coupon, and the payment
 * made for it.
 */
public class RechargeOrder {
    public final Order order;
    private String channel;
    /**
     * Starts as "" so an order that never had setCoupon reads as having no coupon.
     */
    private String coupon = "";
    private String payId;
    private int payable;
    private int payStatus;

    private RechargeOrder(Order order) {
        this.order = order;
    }

    public static RechargeOrder from(Order order) {
        return new RechargeOrder(order);
    }

    public String channel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * @return the chosen coupon's id, "" for none
     */
    public String coupon() {
        return coupon;
    }

    public void setCoupon(String couponId) {
        coupon = couponId;
    }

    /**
     * A channel serves the order when the pay config offers it for the order's money.
     */
    public boolean supportsChannel(String channelId) {
        // Only the first channel with the id decides, and an id the config doesn't list is never
        // supported.
        for (PayChannel ch : RechargeManager.getInstance().getConfig().channels()) {
            if (ch.id.equals(channelId)) {
                // Both limits are inclusive: with min 10 and max 500, money 10 and money 500 both
                // pass.
                return ch.minMoney <= order.money() && order.money() <= ch.maxMoney;
            }
        }
        return false;
    }

    /**
     * A coupon serves the order when it has not expired, the money reaches its threshold and it
     * is good for the channel (a coupon naming no channel is good for all).
     */
    public boolean canUseCoupon(String channel, Coupon coupon) {
        // Expiry is compared with System.currentTimeMillis(), so expireTime is epoch milliseconds,
        // and a coupon expiring exactly now fails. Money equal to the threshold qualifies.
        return coupon.expireTime > System.currentTimeMillis() && order.money() >= coupon.threshold
                && (coupon.channels.isEmpty() || coupon.channels.contains(channel));
    }

    /**
     * The payment made through the channel: its id, the amount paid and the status the payment
     * server gave (0 paid).
     */
    public void setPayment(String payId, int payable, int status) {
        this.payId = payId;
        this.payable = payable;
        this.payStatus = status;
    }

    /**
     * An order is recorded once a payment was made for it.
     */
    public boolean shouldRecord() {
        // Only setPayment sets payId, so passing it a null id leaves the order unrecorded.
        return payId != null;
    }

    public String recordId() {
        return payId;
    }

    public String recordChannel() {
        return channel;
    }

    public int recordAmount() {
        return payable;
    }

    /**
     * Records the payment in the signed-in user's order history.
     */
    public Recorder recorder() {
        return new Recorder() {
            @Override
            public void record(String id, String channel, int amount) {
                // With no history the payment is dropped without notice.
                OrderHistory history = RechargeManager.getInstance().getOrderHistory();
                if (history != null) {
                    // payStatus is read when record runs, not when the recorder is made, so a
                    // later setPayment changes what is stored.
                    history.insert(RechargeOrder.this, id, channel, amount, payStatus);
                }
            }
        };
    }

    public interface Recorder {
        void record(String id, String channel, int amount);
    }
}
