/*
 * Maps one stored order between a cursor row and the bind arguments of an insert: toBindArgs gives
 * the values by position, while fromCursor reads each column by its name from OrderColumns.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

/**
 * One order row; fields in the column order of OrderDb's CREATE TABLE.
 */
class OrderDbModel {
    String userId;
    String userName;
    String serverId;
    String gameName;
    String gameUnion;
    int money;
    String commodity;
    String mark;
    String passThrough;
    /**
     * Stored as 1 or 0 and read back true only for 1.
     */
    boolean supportExcess;
    String channelId;
    int payable;
    String payId;
    String couponId;
    String couponName;
    int couponAmount;
    String createAt;
    /**
     * The status column: 0 paid, 1 failed, 2 processing, 3 unpaid.
     */
    int resultCode;
    /**
     * 1 once the goods were handed to the game.
     */
    int deliverState;

    Object[] toBindArgs() {
        // Positions must match the insert's placeholders: adding or moving a field here without
        // the table shifts every later value into the wrong column.
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess ? 1 : 0, channelId, payable, payId, couponId, couponName,
                couponAmount, createAt, resultCode, deliverState};
    }

    static OrderDbModel fromCursor(Cursor cursor) {
        OrderDbModel model = new OrderDbModel();
        // Lookup by name means the query's column order does not matter.
        model.userId = text(cursor, OrderColumns.userId);
        model.userName = text(cursor, OrderColumns.userName);
        model.serverId = text(cursor, OrderColumns.serverId);
        model.gameName = text(cursor, OrderColumns.gameName);
        model.gameUnion = text(cursor, OrderColumns.gameUnion);
        model.money = number(cursor, OrderColumns.money);
        model.commodity = text(cursor, OrderColumns.commodity);
        model.mark = text(cursor, OrderColumns.mark);
        model.passThrough = text(cursor, OrderColumns.passThrough);
        model.supportExcess = number(cursor, OrderColumns.supportExcess) == 1;
        model.channelId = text(cursor, OrderColumns.channelId);
        model.payable = number(cursor, OrderColumns.payable);
        model.payId = text(cursor, OrderColumns.payId);
        model.couponId = text(cursor, OrderColumns.couponId);
        model.couponName = text(cursor, OrderColumns.couponName);
        model.couponAmount = number(cursor, OrderColumns.couponAmount);
        model.createAt = text(cursor, OrderColumns.createAt);
        // The status column fills resultCode.
        model.resultCode = number(cursor, OrderColumns.status);
        model.deliverState = number(cursor, OrderColumns.deliverState);
        return model;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static int number(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    @Override
    public String toString() {
        // Prints pay id, mark, money, status and delivery state only.
        return "OrderDbModel{" + payId + ", " + mark + ", " + money + ", " + resultCode + ", " + deliverState + '}';
    }
}
