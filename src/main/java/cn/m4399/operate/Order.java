package cn.m4399.operate;

/**
 * An order the game builds for a recharge.
 */
public class Order {
    public static final int MARK_MAX_LENGTH = 32;
    public static final String MARK_CHARSETS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

    /**
     * Values are stored as given; nothing here checks the money range or MARK_CHARSETS.
     */
    private final int money;
    private final String mark;
    private final String commodity;
    /**
     * Optional fields default to empty strings, not null.
     */
    private String serverId = "";
    private String passThrough = "";
    private boolean supportExcess;

    /**
     * @param money     the amount in yuan, 1 to 50000
     * @param mark      the game's unique id of the order, from MARK_CHARSETS
     * @param commodity what the player buys; "+" joins several items
     */
    public Order(int money, String mark, String commodity) {
        this.money = money;
        this.mark = mark;
        this.commodity = commodity;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public String serverId() {
        return serverId;
    }

    /**
     * Setters return this so they can be chained after the constructor.
     */
    public Order serverId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String passThrough() {
        return passThrough;
    }

    public Order passThrough(String passThrough) {
        this.passThrough = passThrough;
        return this;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    /**
     * Whether the player may pay more than the money.
     */
    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    @Override
    public String toString() {
        // This leaves out serverId, passThrough and supportExcess.
        return "Order{" + money + ", " + mark + ", " + commodity + '}';
    }
}
