package cn.m4399.operate.recharge.order.history;

import android.provider.BaseColumns;

/**
 * The columns of payment transaction order in the database.
 */
final class OrderColumns implements BaseColumns {
    // The id of the logged-in user
    static final String userId = "userId";
    /**
     * These names are used verbatim as SQL column names by OrderDb's CREATE TABLE, queries and
     * updates.
     */
    static final String userName = "userName";
    // The server id that the user is playing
    static final String serverId = "serverId";
    static final String gameName = "gameName";
    /**
     * The table is created only when absent. Renaming a constant therefore leaves existing
     * database files with the old column, and lookups by the new name stop matching.
     */
    static final String gameUnion = "gameUnion";
    // The recharge amount
    static final String money = "money";
    // In-game items that have been purchased
    static final String commodity = "commodity";
    // Developer-defined, unique String for recharge orders.
    static final String mark = "mark";
    // Developer-defined data passed through with the order.
    static final String passThrough = "passThrough";
    // Allowed to pay a higher amount than money.
    static final String supportExcess = "supportExcess";
    // Payment channel id
    static final String channelId = "channelId";
    // Payment id, the primary key of the table
    static final String payId = "payId";
    // The revised final amount
    static final String payable = "payable";
    // Coupon id
    static final String couponId = "couponId";
    // Coupon name
    static final String couponName = "couponName";
    // The discounted coupon amount
    static final String couponAmount = "couponAmount";
    // The payment timestamp
    static final String createAt = "createAt";
    // Payment status
    static final String status = "status";
    // Delivery state
    static final String deliverState = "deliverState";
}
