package cn.m4399.operate;

/**
 * For games without their own server: the SDK hands paid goods to the game.
 */
public class SingleGame {
    public interface OnDeliveringGoodsListener {
        /**
         * A paid order whose goods the game now gives to the player; called once per order.
         */
        void onDeliveringGoods(String mark, String commodity, int money, String passThrough);
    }
}
